package unnamed;

// holder for a byte array payload
public final class ByteBuffer {

    public byte[] data = null;

    public ByteBuffer() {
    }

    // copies payload bytes into a new byte array
    public ByteBuffer(byte[] src, int length) {
        data = new byte[length];
        System.arraycopy(src, 0, data, 0, length);
    }

    // converts a string into a byte array via Codec.decode
    public ByteBuffer(String text) {
        data = Codec.decode(text);
    }
}

package unnamed;

// D: holder for a byte array payload
public final class ByteBuffer {

    public byte[] data = null;

    public ByteBuffer() {
    }

    // D: copies payload bytes into a new byte array
    public ByteBuffer(byte[] src, int length) {
        data = new byte[length];
        System.arraycopy(src, 0, data, 0, length);
    }

    // D: converts a string into a byte array via Base64Codec.decode
    public ByteBuffer(String base64) {
        data = Codec.decode(base64);
    }
}

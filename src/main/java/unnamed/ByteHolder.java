package unnamed;

// simple wrapper holding a single byte value
public final class ByteHolder {
    public byte value = 0;

    public ByteHolder() {}
}

package unnamed;

// D: simple wrapper holding a single byte value (用于单字节访问)
public final class ByteHolder {
    public byte value = 0;

    public ByteHolder() {}
}

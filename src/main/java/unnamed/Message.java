package unnamed;

// base Message class providing common protocol fields
public class Message {

    public int type = 3;                  // message type identifier
    public long serial = 0L;              // serial number
    public long issued = System.currentTimeMillis() / 1000L; // issue timestamp in seconds
    public int status = 0;                // status code
    public int flags = 0;                 // flags
    public FixedNumber modulus = null;        // RSA modulus
    public FixedNumber publicExponent = null; // RSA public exponent
    public String name = null;            // message name/label
    public byte[] data = null;            // raw data

    public Message(String name) {
        this.name = name;
    }

    // extract body bytes from raw data, trimming leading whitespace
    public final byte[] copyTrimmed(byte[] source, int start, int size) {
        for (; size > 0 && (source[start] == 13 || source[start] == 10 || source[start] == 32 || source[start] == 9); size--) {
            start++;
        }
        data = new byte[size];
        System.arraycopy(source, start, data, 0, size);
        return data;
    }
}

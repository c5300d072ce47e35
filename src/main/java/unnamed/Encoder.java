package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The extra encoding QueryString applies to the keys and values its flags select: every byte
 * becomes two lowercase hex digits, so "A&" gives "4126". The output is plain ASCII letters and
 * digits, which pass URL escaping, the platform charset and any change of letter case unchanged;
 * encodeRaw reads the digits back in either case.
 */
final class Encoder {

    private static final String DIGITS = "0123456789abcdef";

    /**
     * Writes the first length bytes of data as hex digits.
     */
    public final void encode(byte[] data, int length, ByteArrayOutputStream out) {
        for (int i = 0; i < length; i++) {
            out.write(DIGITS.charAt((data[i] >> 4) & 0x0F));
            out.write(DIGITS.charAt(data[i] & 0x0F));
        }
    }

    /**
     * Writes the bytes that the first length hex digits of data stand for; an odd last digit is
     * dropped.
     */
    public final void encodeRaw(byte[] data, int length, ByteArrayOutputStream out) {
        for (int i = 0; i + 1 < length; i += 2) {
            out.write((Character.digit((char) data[i], 16) << 4) | Character.digit((char) data[i + 1], 16));
        }
    }
}

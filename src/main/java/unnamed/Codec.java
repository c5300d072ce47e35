package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes and back in one single-byte Cyrillic charset, so that a string's length equals
 * its byte count.
 */
public final class Codec {

    static final String CHARSET = "windows-1251";

    public static byte[] decode(String text) {
        try {
            return text.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String encode(byte[] data) {
        try {
            return new String(data, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}

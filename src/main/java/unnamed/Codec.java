package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes and back in one single-byte Cyrillic charset, so that a string's length equals
 * its byte count. Byte 0x98, which the charset leaves unmapped, stands for U+0098 both ways, so
 * every byte survives the round trip.
 */
public final class Codec {

    static final String CHARSET = "windows-1251";

    public static byte[] decode(String text) {
        try {
            byte[] bytes = text.getBytes(CHARSET);
            for (int i = text.indexOf('\u0098'); i >= 0; i = text.indexOf('\u0098', i + 1)) {
                bytes[i] = (byte) 0x98;
            }
            return bytes;
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String encode(byte[] data) {
        try {
            return new String(data, CHARSET).replace('\uFFFD', '\u0098');
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers of the envelope and TLV code: 2- and 4-byte numbers, fixed-width text fields,
 * decimal lengths, joining part vectors, MPI bit counts, checksum bytes and serial text.
 */
public final class ByteUtil {

    /** Line break between envelope fields and after Base64 lines. */
    public static String separator = "\r\n";
    /** Marker that starts the checksum line of an armoured payload. */
    public static String prefix = "=";
    /** Width of the decimal length fields of an envelope. */
    public static int digits = 8;

    // ---- numbers in byte arrays (big-endian) ----

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static int readUnsignedByte(byte[] b, int offset) {
        return b[offset] & 0xFF;
    }

    public static int readShort(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /** Reads 4 bytes as an unsigned number. */
    public static long readLong(byte[] b, int offset) {
        return ((long) (b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    public static byte[] writeValue(int value, byte[] b, int offset) {
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
        return b;
    }

    public static byte[] writeInt(int value, byte[] b, int offset) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
        return b;
    }

    /** The low 24 bits as three bytes. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    public static int toInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++)
            value = (value << 8) | (b[i] & 0xFF);
        return value;
    }

    // ---- MPI ----

    /** Number of significant bits of an unsigned big-endian number. */
    public static int bitLength(byte[] b) {
        int i = 0;
        while (i < b.length && b[i] == 0)
            i++;
        if (i == b.length)
            return 0;
        int bits = (b.length - i - 1) * 8;
        for (int top = b[i] & 0xFF; top != 0; top >>= 1)
            bits++;
        return bits;
    }

    /** Bytes needed for a number of bits. */
    public static int byteLength(int bits) {
        return (bits + 7) / 8;
    }

    public static boolean matchesTail(byte[] tail, byte[] data) {
        if (tail.length > data.length)
            return false;
        int start = data.length - tail.length;
        for (int i = 0; i < tail.length; i++)
            if (tail[i] != data[start + i])
                return false;
        return true;
    }

    // ---- text ----

    public static boolean isHex(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }

    public static byte[] encodeString(String s) {
        return Codec.decode(s);
    }

    /** Decimal number, left-padded with '0' to width. */
    public static byte[] encodeInt(int value, int width) {
        return padField(Integer.toString(value), width, (byte) '0');
    }

    /** Left-pads with pad to width; longer text is cut to width. */
    public static byte[] padField(String s, int width, byte pad) {
        byte[] text = Codec.decode(s);
        byte[] field = new byte[width];
        int fill = width - text.length;
        if (fill < 0) {
            System.arraycopy(text, 0, field, 0, width);
            return field;
        }
        for (int i = 0; i < width; i++)
            field[i] = i < fill ? pad : text[i - fill];
        return field;
    }

    /** Right-pads with spaces to width; longer text is cut to width. */
    public static byte[] fitField(String s, int width) {
        byte[] text = Codec.decode(s);
        byte[] field = new byte[width];
        for (int i = 0; i < width; i++)
            field[i] = i < text.length ? text[i] : (byte) ' ';
        return field;
    }

    /** Serial text: the decimal digits, left-padded with '0' to the envelope field width. */
    public static String normalize(String serial) {
        StringBuffer text = new StringBuffer(serial.trim());
        while (text.length() < digits)
            text.insert(0, '0');
        return text.toString();
    }

    public static String normalize(long serial) {
        return normalize(Long.toString(serial));
    }

    /** The bytes without leading and trailing whitespace (NUL, TAB, CR, LF, space). */
    public static byte[] normalize(byte[] b) {
        int start = 0;
        int end = b.length;
        while (start < end && isSpace(b[start]))
            start++;
        while (end > start && isSpace(b[end - 1]))
            end--;
        byte[] trimmed = new byte[end - start];
        System.arraycopy(b, start, trimmed, 0, trimmed.length);
        return trimmed;
    }

    private static boolean isSpace(byte b) {
        return b == 0 || b == 9 || b == 10 || b == 13 || b == 32;
    }

    public static String streamToString(ByteArrayOutputStream os) {
        return Codec.encode(os.toByteArray());
    }

    // ---- part vectors (byte arrays and nested vectors, null allowed) ----

    public static int sumLength(Vector parts) {
        if (parts == null)
            return 0;
        int length = 0;
        Enumeration e = parts.elements();
        while (e.hasMoreElements()) {
            Object part = e.nextElement();
            if (part instanceof byte[])
                length += ((byte[]) part).length;
            else if (part instanceof Vector)
                length += sumLength((Vector) part);
        }
        return length;
    }

    public static byte[] joinAll(Vector parts) {
        byte[] joined = new byte[sumLength(parts)];
        copyParts(parts, joined, 0);
        return joined;
    }

    private static int copyParts(Vector parts, byte[] out, int offset) {
        if (parts == null)
            return offset;
        Enumeration e = parts.elements();
        while (e.hasMoreElements()) {
            Object part = e.nextElement();
            if (part instanceof byte[]) {
                byte[] b = (byte[]) part;
                System.arraycopy(b, 0, out, offset, b.length);
                offset += b.length;
            } else if (part instanceof Vector) {
                offset = copyParts((Vector) part, out, offset);
            }
        }
        return offset;
    }

    public static String join(Vector parts) {
        return Codec.encode(joinAll(parts));
    }

    // ---- envelope stream fields ----

    public static byte[] readBytes(DataInputStream is, int length) throws IOException {
        byte[] b = new byte[length];
        is.readFully(b);
        return b;
    }

    public static String readField(DataInputStream is, int width) throws IOException {
        return Codec.encode(readBytes(is, width));
    }

    /** Reads a decimal length field of digits characters; whitespace before it is skipped. */
    public static int readSize(DataInputStream is) throws IOException {
        byte[] field = new byte[digits];
        byte b;
        while (isSpace(b = is.readByte())) {
        }
        field[0] = b;
        is.readFully(field, 1, digits - 1);
        try {
            return Integer.parseInt(Codec.encode(field).trim());
        } catch (NumberFormatException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static void skipNewline(DataInputStream is) throws IOException {
        readBytes(is, separator.length());
    }

    // ---- Base64 armour sizes ----

    /** Length of the armoured lines of n bytes: 64 characters a line, CR LF between lines. */
    public static int base64Length(int n) {
        int chars = (n + 2) / 3 * 4;
        int lines = (chars + 63) / 64;
        if (lines == 0)
            lines = 1;
        return chars + (lines - 1) * separator.length();
    }

    /** Decoded size of the Base64 text before the skipLength bytes of checksum overhead. */
    public static int computeOutputLength(byte[] encoded, int skipLength) {
        int chars = 0;
        int pads = 0;
        int end = encoded.length - skipLength;
        for (int i = 0; i < end; i++) {
            if (isSpace(encoded[i]))
                continue;
            chars++;
            if (encoded[i] == '=')
                pads++;
        }
        return chars / 4 * 3 - pads;
    }
}

package unnamed;

import java.io.IOException;

// D: parser for packet headers using the format 'Key: Value' lines
public final class HeaderParser {

    private static int version = 1;           // expected protocol version
    private static String versionKey = "Version"; // version key name
    private static String userIdKey = "User ID";  // user id key name
    private static String userKeyKey = "User Key"; // user key name

    private int versionValue = 0;   // parsed version
    public long userKey = 0L;       // read by caller after parse
    public String userId = "";      // read by caller after parse
    private String rawText = null;  // raw header text

    // D: parse raw header bytes into fields with validation and checksum verification (用于解析标头)
    // D: IOExceptions are thrown without being declared
    public final void parse(byte[] data) {
        try {
            rawText = Codec.encode(data);
            int pos = 0;
            int idx = -1;
            int end = -1;

            // D: loop 3 times to find and read Key: Value lines (用于解析每行)
            try {
                for (int i = 0; i < 3; i++) {
                    if ((idx = rawText.indexOf(":", pos)) == -1) {
                        throw new IOException(Integer.toString(401));
                    }
                    if ((end = rawText.indexOf("\r\n", idx)) == -1) {
                        throw new IOException(Integer.toString(402));
                    }

                    String key = rawText.substring(pos, idx).trim();
                    String val = rawText.substring(idx + 1, end).trim();
                    pos = end + 2;

                    // D: check field type and parse (用于判断字段并读取)
                    if (key.equals(versionKey)) {
                        versionValue = Integer.parseInt(val);
                    } else if (key.equals(userIdKey)) {
                        userId = val;
                    } else if (key.equals(userKeyKey)) {
                        userKey = Long.parseLong(val);
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException(Integer.toString(403));
            }

            // D: validate version, userId, userKey (用于验证版本、用户ID、用户密钥)
            if (versionValue != version) {
                throw new IOException(Integer.toString(404));
            }
            if (userId.equals("")) {
                throw new IOException(Integer.toString(405));
            }
            if (userKey == 0L) {
                throw new IOException(Integer.toString(406));
            }

            // D: check starting char is '='
            if ((int) rawText.charAt(pos) != 61) { // 61 = '='
                throw new IOException(Integer.toString(407));
            }

            // D: compute checksum over the header text and compare (用于验证校验和)
            Base64State sum = new Base64State();
            sum.update(data, 0, pos);
            pos += 1;

            // D: compare stored checksum with computed (24位校验和)
            if (Base64Codec.readChecksum(data, pos) != (sum.value & 16777215)) {
                throw new IOException(Integer.toString(408));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // D: returns the raw header string (用于提取)
    public final String toString() {
        return rawText;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package unnamed;

import java.io.IOException;

// parser for packet headers using the format 'Key: Value' lines
public final class HeaderParser {

    private static int version = 1;           // expected protocol version
    private static String versionKey = "Version"; // version key name
    private static String userIdKey = "User ID";  // user id key name
    private static String userKeyKey = "User Key"; // user key name

    private int versionValue = 0;   // parsed version
    public long userKey = 0L;       // read by caller after parse
    public String userId = "";      // read by caller after parse
    private String rawText = null;  // raw header text

    // parse raw header bytes into fields with validation and checksum verification
    // IOExceptions are thrown without being declared
    public final void parse(byte[] data) {
        try {
            rawText = Codec.encode(data);
            int pos = 0;
            int idx = -1;
            int end = -1;

            // loop 3 times to find and read Key: Value lines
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

                    // check field type and parse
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

            // validate version, userId, userKey
            if (versionValue != version) {
                throw new IOException(Integer.toString(404));
            }
            if (userId.equals("")) {
                throw new IOException(Integer.toString(405));
            }
            if (userKey == 0L) {
                throw new IOException(Integer.toString(406));
            }

            // check starting char is '='
            if (rawText.charAt(pos) != '=') {
                throw new IOException(Integer.toString(407));
            }

            // compute checksum over the header text and compare
            Base64State sum = new Base64State();
            sum.update(data, 0, pos);
            pos += 1;

            // compare stored checksum with computed (24-bit checksum)
            if (Base64Codec.readChecksum(data, pos) != (sum.value & 16777215)) {
                throw new IOException(Integer.toString(408));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // returns the raw header string
    public final String toString() {
        return rawText;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Keeps a key name as text: built from a string, or decoded with Codec from a parsed element's
 * body, and written back as a part vector of tag byte, length byte and name bytes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// TLV record of type 13 holding the key name (tag 0xB4, one-byte length)
public final class KeyBody extends TlvElement {

    public String name = null;

    public KeyBody(String name) {
        // -76 is the signed byte value of 0xB4.
        tag = -76;
        this.name = name;
    }

    public KeyBody(TlvElement src) throws IOException {
        copyFrom(src);
        name = Codec.encode(getBody());
    }

    public final Vector toParts() {
        byte[] text = Codec.decode(name);
        Vector parts = new Vector();
        parts.addElement(new byte[]{tag, (byte) text.length});
        parts.addElement(text);
        return parts;
    }
}

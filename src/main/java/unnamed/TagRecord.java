package unnamed;

import java.io.IOException;
import java.util.Vector;

// TLV record of type 12 holding one byte (tag 0xB0, one-byte length)
public final class TagRecord extends TlvElement {

    public byte value = 0;

    public TagRecord(int value) {
        tag = -80;
        this.value = (byte) value;
    }

    public TagRecord(TlvElement src) throws IOException {
        copyFrom(src);
        value = getBody()[0];
    }

    public final Vector toParts() {
        Vector parts = new Vector();
        parts.addElement(new byte[]{tag, 1, value});
        return parts;
    }
}

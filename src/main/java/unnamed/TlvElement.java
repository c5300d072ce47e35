/*
 * Splits a byte buffer into tagged elements and turns known types into their own classes. parseAll
 * skips whitespace, reads a tag, sizes header and value, then passes the element to a subclass
 * constructor, which copies it with copyFrom and reads the value through getBody. Elements share
 * the caller's buffer by offset, and header size, value length and value bytes are each worked out
 * once and cached.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// A node in a TLV stream, holding tag bits and lazy-evaluated length/value
public class TlvElement {

    /**
     * Holds a reference to the caller's array, so later changes to it show in values not yet
     * cached.
     */
    private byte[] rawBytes = null;       // full buffer the element is read from
    protected byte[] cachedValue = null;  // cached extracted value payload (holds result)
    private int headerLength = 0;         // number of header bytes for this element
    /**
     * Zero in headerLength and -1 here mean not yet computed; both must be reset when tag or
     * offset change, as parseAll does.
     */
    private int bodyLength = -1;          // cached value length: -1 means not yet computed
    protected byte tag = 0;              // TLV tag byte
    private int offset = 0;              // offset of the element in rawBytes

    // Bit 6 of the tag selects the new header format
    private boolean isNewFormat() {
        return (tag & 0x40) != 0;
    }

    // returns header length (computed and cached)
    private int headerSize() throws IOException {
        // In the old format the low two tag bits map 0, 1, 2, 3 to 2, 3, 5, 1 header bytes. In the
        // new format the second byte decides: below 192 gives 2, 192–223 gives 3, 224–254 gives 1,
        // 255 gives 6.
        if (headerLength != 0) {
            return headerLength;
        }

        if (!isNewFormat()) {
            switch (tag & 3) {
                case 0:
                    headerLength = 2;
                    return 2;
                case 1:
                    headerLength = 3;
                    return 3;
                case 2:
                    headerLength = 5;
                    return 5;
                case 3:
                    headerLength = 1;
                    return 1;
                default:
                    break;
            }
        } else {
            int b = ByteUtil.toUnsigned(rawBytes[offset + 1]);
            if (b < 192) {
                headerLength = 2;
                return 2;
            }
            if (b < 224) {
                headerLength = 3;
                return 3;
            }
            if (b < 255) {
                headerLength = 1;
                return 1;
            }
            if (b == 255) {
                headerLength = 6;
                return 6;
            }
        }
        throw new IOException("602");
    }

    // returns the raw body/value bytes
    public final byte[] getBody() throws IOException {
        if (cachedValue != null) {
            return cachedValue;
        }
        int valuePos = 0;
        cachedValue = new byte[computeBodyLength()];
        int endPos = offset + headerSize() + bodyLength;
        for (int pos = offset + headerLength; pos < endPos; pos++) {
            cachedValue[valuePos++] = rawBytes[pos];
        }
        return cachedValue;
    }

    // computes value length from the header; after a one-byte header the value runs to the end
    private int computeBodyLength() throws IOException {
        if (bodyLength != -1) {
            return bodyLength;
        }
        // A one-byte header carries no length, so the value runs from after the tag to the end of
        // the whole buffer.
        if (headerSize() == 1) {
            return bodyLength = rawBytes.length - offset - 1;
        }

        if (!isNewFormat()) {
            switch (headerLength) {
                case 1:
                    return bodyLength = 1 << (ByteUtil.toUnsigned(rawBytes[offset + 1]) & 31);
                case 2:
                    return bodyLength = ByteUtil.toUnsigned(rawBytes[offset + 1]);
                case 3:
                    // Old-format lengths are big-endian, e.g. 0x99 0x01 0x2C is a three-byte
                    // header with length (1 << 8) + 44 = 300.
                    return bodyLength = (ByteUtil.toUnsigned(rawBytes[offset + 1]) << 8) + ByteUtil.toUnsigned(rawBytes[offset + 2]);
                case 5:
                    return bodyLength = (ByteUtil.toUnsigned(rawBytes[offset + 1]) << 24) | (ByteUtil.toUnsigned(rawBytes[offset + 2]) << 16) | (ByteUtil.toUnsigned(rawBytes[offset + 3]) << 8) | ByteUtil.toUnsigned(rawBytes[offset + 4]);
                default:
                    break;
            }
        } else {
            switch (headerLength) {
                case 1:
                    return bodyLength = 1 << (ByteUtil.toUnsigned(rawBytes[offset + 1]) & 31);
                case 2:
                    return bodyLength = ByteUtil.toUnsigned(rawBytes[offset + 1]);
                case 3:
                    // Two-byte new-format lengths cover 192 to 8383, e.g. 0xC5 0x10 gives ((197 −
                    // 192) << 8) + 16 + 192 = 1488.
                    return bodyLength = ((ByteUtil.toUnsigned(rawBytes[offset + 1]) - 192) << 8) + ByteUtil.toUnsigned(rawBytes[offset + 2]) + 192;
                case 6:
                    // After the 0xFF marker the next four bytes hold a big-endian length.
                    return bodyLength = (ByteUtil.toUnsigned(rawBytes[offset + 2]) << 24) | (ByteUtil.toUnsigned(rawBytes[offset + 3]) << 16) | (ByteUtil.toUnsigned(rawBytes[offset + 4]) << 8) | ByteUtil.toUnsigned(rawBytes[offset + 5]);
                default:
                    break;
            }
        }
        return 0;
    }

    // iterates bytes skipping whitespace (0/9/10/13/32) and dispatches element types
    public static Vector parseAll(byte[] data, String name, byte[] key) throws IOException {
        Vector elements = null;
        int idx = 0;

        while (idx < data.length) {
            // skip whitespace (NUL, tab, line breaks, space)
            if (data[idx] == 0 || data[idx] == 13 || data[idx] == 10 || data[idx] == 9 || data[idx] == 32) {
                idx++;
                continue;
            }
            // The Vector is created at the first tag, so empty or all-whitespace input returns
            // null rather than an empty Vector.
            if (elements == null) {
                elements = new Vector();
            }

            // read the next TLV element
            TlvElement elem = new TlvElement();
            elem.rawBytes = data;
            elem.offset = idx;
            elem.tag = data[idx];
            elem.cachedValue = null;
            elem.bodyLength = -1;
            elem.headerLength = 0;

            // a tag byte must have bit 7 set
            if ((elem.tag & 0x80) == 0) {
                // Every tag needs bit 7 set; a byte without it stops the parse with 601.
                throw new IOException("601");
            }

            // Sizing here also caches header and length; the next tag is read right after this
            // value, and a one-byte header ends the loop.
            idx += elem.headerSize() + elem.computeBodyLength();

            // New-format tags use their low six bits as the type and old ones bits 2–5, e.g. 0x99
            // gives 0x18 >> 2 = 6. The certificate constructors throw IOException on a bad value,
            // which ends parseAll with no result.
            switch (elem.isNewFormat() ? elem.tag & 63 : (elem.tag & 60) >> 2) {
                case 2:
                    elements.addElement(new SignatureRecord(elem));
                    break;
                case 5:
                    elements.addElement(new SignedCertificateElement(elem, name, key));
                    break;
                case 6:
                    elements.addElement(new CertificateElement(elem, name));
                    break;
                case 12:
                    elements.addElement(new TagRecord(elem));
                    break;
                case 13:
                    elements.addElement(new KeyBody(elem));
                    break;
                default:
                    elements.addElement(elem);
                    break;
            }
        }
        return elements;
    }

    // copies raw fields from other element
    public final TlvElement copyFrom(TlvElement other) {
        // The buffer and any cached value are shared with other; a copy taken before getBody
        // builds its own value array.
        this.rawBytes = other.rawBytes;
        this.cachedValue = other.cachedValue;
        this.headerLength = other.headerLength;
        this.bodyLength = other.bodyLength;
        this.tag = other.tag;
        this.offset = other.offset;
        return this;
    }
}

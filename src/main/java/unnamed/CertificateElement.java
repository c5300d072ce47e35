/*
 * Reads the value of a tag-0x99 element into a Message holding type, serial, issue time, status,
 * flags, modulus and public exponent. toParts writes the same fields back behind a three-byte
 * header.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// TLV-based certificate element (tag 0x99) wrapping a Message
public final class CertificateElement extends TlvElement {

    public Message body; // written during parsing

    public CertificateElement(Message message) {
        body = message;
        // 0x99 has bit 6 clear, so parseAll reads type (0x99 & 60) >> 2 = 6, which maps back to
        // this class; low bits 1 mean a three-byte header.
        tag = -103;
    }

    public CertificateElement(TlvElement src, String name) throws IOException {
        body = new Message(name);
        copyFrom(src);
        byte[] value = getBody();
        // Fixed layout: type at 0, serial from 1, issue time from 5, status from 9, flags at 11,
        // numbers from 12.
        body.type = ByteUtil.toUnsigned(value[0]);
        if (body.type != 3) {
            throw new IOException("701");
        }
        body.serial = ByteUtil.readLong(value, 1);
        body.issued = ByteUtil.readLong(value, 5);
        body.status = ByteUtil.readShort(value, 9);
        body.flags = ByteUtil.readUnsignedByte(value, 11);
        if (body.flags != 1) {
            throw new IOException("702");
        }
        int pos = 12;
        body.modulus = new FixedNumber(value, pos, null);
        // Each number reports its own encoded size, so pos walks past numbers of any length; a
        // value longer or shorter than the fields fails with 703.
        pos += body.modulus.getTotalLength();
        body.publicExponent = new FixedNumber(value, pos, null);
        pos += body.publicExponent.getTotalLength();
        if (pos != value.length) {
            throw new IOException("703");
        }
    }

    // serializes the certificate body back to TLV parts
    public final Vector toParts() throws IOException {
        Vector parts = new Vector();
        parts.addElement(new byte[]{(byte) body.type});
        parts.addElement(ByteUtil.writeInt((int) body.serial, new byte[4], 0));
        parts.addElement(ByteUtil.writeInt((int) body.issued, new byte[4], 0));
        parts.addElement(ByteUtil.writeValue(body.status, new byte[2], 0));
        parts.addElement(new byte[]{(byte) body.flags});
        parts.addElement(body.modulus.toBytes());
        parts.addElement(body.publicExponent.toBytes());
        int totalLen = ByteUtil.sumLength(parts);
        byte[] lenPrefix = new byte[3];
        lenPrefix[0] = tag;
        parts.insertElementAt(ByteUtil.writeValue(totalLen, lenPrefix, 1), 0);
        return parts;
    }
}

/*
 * Reads the value of a tag-0x95 element into a Session. It holds the same public fields as a
 * certificate, then a version byte, an 8-byte IV stored in clear, four secret numbers read through
 * a BlockCipher built from the given key, and a two-byte checksum. Parsing fails unless the
 * version is 1, the fields fill the value exactly and the checksum chained over the four secret
 * numbers matches. toParts writes the fields back in the same order behind a three-byte header.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// TLV-based signed certificate element (tag 0x95) containing a Session
public final class SignedCertificateElement extends TlvElement {

    public Session body = null; // written during parsing

    public SignedCertificateElement(Session sess) {
        // 0x95 gives type (0x95 & 60) >> 2 = 5 in parseAll, which selects this class.
        tag = -107;
        body = sess;
    }

    public SignedCertificateElement(TlvElement src, String name, byte[] key) throws IOException {
        copyFrom(src);
        body = new Session(name, key);
        byte[] value = getBody();
        body.type = ByteUtil.toUnsigned(value[0]);
        if (body.type != 3) {
            throw new IOException("801");
        }
        body.serial = ByteUtil.readLong(value, 1);
        body.issued = ByteUtil.readLong(value, 5);
        body.status = ByteUtil.readShort(value, 9);
        body.flags = ByteUtil.readUnsignedByte(value, 11);
        if (body.flags != 1) {
            throw new IOException("802");
        }
        int pos = 12;
        body.modulus = new FixedNumber(value, pos, null);
        pos += body.modulus.getTotalLength();
        body.publicExponent = new FixedNumber(value, pos, null);
        pos += body.publicExponent.getTotalLength();
        body.version = ByteUtil.readUnsignedByte(value, pos);
        pos++;
        // The range test passes 0–9 and 100–110, but the next check accepts only 1.
        if (!(body.version >= 0 && body.version <= 9 | body.version >= 100 && body.version <= 110)) {
            throw new IOException("803");
        }
        if (body.version != 1) {
            throw new IOException("804");
        }
        // The IV fills the 8 bytes after the version; encryptedIv is that IV passed once through
        // the cipher built with encrypt set to false.
        body.iv = new byte[8];
        System.arraycopy(value, pos, body.iv, 0, body.iv.length);
        pos += body.iv.length;
        BlockCipher cipher = body.createCipher(false);
        body.encryptedIv = cipher.transform(body.iv);
        // One cipher instance reads all four numbers in this order, the same order toParts writes
        // them; pos advances by each number's encoded size.
        body.privateExponent = new FixedNumber(value, pos, cipher);
        pos += body.privateExponent.getTotalLength();
        body.primeP = new FixedNumber(value, pos, cipher);
        pos += body.primeP.getTotalLength();
        body.primeQ = new FixedNumber(value, pos, cipher);
        pos += body.primeQ.getTotalLength();
        body.crtCoefficient = new FixedNumber(value, pos, cipher);
        pos += body.crtCoefficient.getTotalLength();
        body.checksum = ByteUtil.readShort(value, pos);
        pos += 2;
        if (pos != value.length) {
            throw new IOException("805");
        }
        // The stored two-byte value must equal computeChecksum chained from privateExponent
        // through crtCoefficient.
        if (body.checksum != body.computeChecksum()) {
            throw new IOException("806");
        }
    }

    // serializes session body back to TLV parts
    public final Vector toParts() throws IOException {
        Vector parts = new Vector();
        parts.addElement(new byte[]{(byte) body.type});
        parts.addElement(ByteUtil.writeInt((int) body.serial, new byte[4], 0));
        parts.addElement(ByteUtil.writeInt((int) body.issued, new byte[4], 0));
        parts.addElement(ByteUtil.writeValue(body.status, new byte[2], 0));
        parts.addElement(new byte[]{(byte) body.flags});
        parts.addElement(body.modulus.toBytes());
        parts.addElement(body.publicExponent.toBytes());
        parts.addElement(new byte[]{(byte) body.version});
        parts.addElement(body.iv);
        // The secret numbers are written with toOriginalBytes, while the modulus and exponent use
        // toBytes.
        parts.addElement(body.privateExponent.toOriginalBytes());
        parts.addElement(body.primeP.toOriginalBytes());
        parts.addElement(body.primeQ.toOriginalBytes());
        parts.addElement(body.crtCoefficient.toOriginalBytes());
        parts.addElement(ByteUtil.writeValue(body.checksum, new byte[2], 0));
        int totalLen = ByteUtil.sumLength(parts);
        byte[] lenPrefix = new byte[3];
        lenPrefix[0] = tag;
        parts.insertElementAt(ByteUtil.writeValue(totalLen, lenPrefix, 1), 0);
        return parts;
    }
}

/*
 * Converts a signature record between its TLV bytes and an AuthHandshake. The copying constructor
 * reads the handshake fields out of the body at fixed offsets. toParts does the reverse: it
 * rebuilds the body as a Vector of byte arrays and then puts the tag and length in front.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// TLV record of type 2 holding a signature (tag 0x89, two-byte length). Body: kind, hashed
// length (9), seqNo, counter (4), timestamp (4), sessionMode, protocolVersion, the two MAC bytes
// and the signed value as an MPI.
public final class SignatureRecord extends TlvElement {

    private static final int HASHED_LENGTH = 9; // seqNo, counter and timestamp

    public AuthHandshake handshake = null;
    public EncodedPayload payload = null;

    /**
     * toParts reads every field of handshake, so the handshake passed here must not be null.
     */
    public SignatureRecord(AuthHandshake handshake) {
        tag = -119;
        this.handshake = handshake;
    }

    /**
     * copyFrom must run first, because getBody returns the body that it copied in. The fixed
     * offsets below need a body of at least 15 bytes, plus the MPI that starts at offset 15.
     */
    public SignatureRecord(TlvElement src) throws IOException {
        copyFrom(src);
        byte[] value = getBody();
        handshake = new AuthHandshake();
        handshake.kind = ByteUtil.readUnsignedByte(value, 0);
        handshake.hashedLength = ByteUtil.readUnsignedByte(value, 1);
        handshake.seqNo = ByteUtil.readUnsignedByte(value, 2);
        handshake.counter = ByteUtil.readLong(value, 3);
        handshake.timestamp = ByteUtil.readLong(value, 7);
        handshake.sessionMode = ByteUtil.readUnsignedByte(value, 11);
        handshake.protocolVersion = ByteUtil.readUnsignedByte(value, 12);
        handshake.macBuf[0] = value[13];
        handshake.macBuf[1] = value[14];
        handshake.signature = new FixedNumber(value, 15, null);
    }

    public final Vector toParts() throws IOException {
        Vector parts = new Vector();
        // The constant 9 is written here, not the hashedLength that was parsed from a received
        // record.
        parts.addElement(new byte[]{(byte) handshake.kind, (byte) HASHED_LENGTH, (byte) handshake.seqNo});
        parts.addElement(ByteUtil.writeInt((int) handshake.counter, new byte[4], 0));
        parts.addElement(ByteUtil.writeInt((int) handshake.timestamp, new byte[4], 0));
        parts.addElement(new byte[]{(byte) handshake.sessionMode, (byte) handshake.protocolVersion,
                handshake.macBuf[0], handshake.macBuf[1]});
        parts.addElement(handshake.signature.toBytes());
        // totalLen is summed before the prefix is inserted, so the prefix's own 3 bytes are not
        // counted. For example, a 66-byte signature gives 3+4+4+4+66 = 81.
        int totalLen = ByteUtil.sumLength(parts);
        byte[] lenPrefix = new byte[3];
        lenPrefix[0] = tag;
        parts.insertElementAt(ByteUtil.writeValue(totalLen, lenPrefix, 1), 0);
        return parts;
    }
}

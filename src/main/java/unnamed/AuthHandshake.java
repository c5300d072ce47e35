package unnamed;

import java.io.IOException;

// computes and verifies message MACs and signatures
public final class AuthHandshake {

    private static final int HASHED_LENGTH = 9;

    // ASN.1 DigestInfo prefix for MD5 (18 bytes)
    private static byte[] algorithmId = new byte[]{
        48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16
    };

    public int kind = 0;
    public int seqNo = 0;                         // selects the verification mode
    public int hashedLength = 0;                  // length of the hashed data, 9
    public long timestamp = System.currentTimeMillis() / 1000L; // timestamp in seconds
    public long counter = 0L;                     // transaction counter
    public byte[] macBuf = new byte[2];           // MAC output buffer
    public byte[] macInput = null;                // DigestInfo prefix followed by the digest
    private int offset = -1;                      // MAC offset
    public int sessionMode = 1;
    public int protocolVersion = 1;
    public byte[] nonce = null;                   // seqNo, counter and timestamp bytes
    public FixedNumber signature = null;          // signed value to verify

    // compute MAC (MD5 digest) for the request/response
    // nonce = seqNo (1 byte) + counter (4 bytes) + timestamp (4 bytes);
    // MD5 over data, optional extra bytes and nonce is written after the DigestInfo prefix,
    // and its first two bytes are returned as a 16-bit tag.
    public final int computeMac(byte[] data, int length, byte[] extra) {
        nonce = new byte[9];
        nonce[0] = (byte) seqNo;
        ByteUtil.writeInt((int) counter, this.nonce, 1);
        ByteUtil.writeInt((int) timestamp, this.nonce, 5);

        macInput = new byte[34];
        System.arraycopy(algorithmId, 0, macInput, 0, 18); // ASN.1 DigestInfo prefix first
        for (int i = 18; i < macInput.length; i++) {
            macInput[i] = 0;                              // zero the rest; the digest goes there
        }
        offset = 18;
        MD5Digest md5 = new MD5Digest();
        md5.update(data, 0, length);                      // the message data first
        if (extra != null) {
            md5.update(extra, 0, extra.length);           // then the optional extra bytes
        }
        md5.update(nonce, 0, 9);
        md5.doFinal(macInput, offset);
        return readMacTag();
    }

    public final void refreshMacBuf() {
        if (offset != -1) {
            macBuf[0] = macInput[offset];
            macBuf[1] = macInput[offset + 1];
            return;
        }
        macBuf[0] = 0;
        macBuf[1] = 0;
    }

    private int readMacTag() {
        return (macInput[offset] << 8) | macInput[offset + 1];
    }

    private int macBufTag() {
        return (macBuf[0] << 8) | macBuf[1];
    }

    // verify MAC / signature
    // seqNo 1: compare the stored tag with a freshly computed MAC.
    // seqNo 16: decrypt the signature with the message keys and check the
    // 0x01 [0xFF...] 0x00 [algorithmId] [digest] layout against a recomputed MAC.
    public final void verify(Message message, String keyString, byte[] data, int length) throws IOException {
        switch (seqNo) {
            case 1:
                if (hashedLength != HASHED_LENGTH) {
                    throw new IOException("501");
                }
                if (macBufTag() != computeMac(data, length, null)) {
                    throw new IOException("502");
                }
                break;

            case 16:
                BlockProcessor cipher = new BlockProcessor(message.modulus.toBigInt(), message.publicExponent.toBigInt(), false);
                byte[] decrypted = cipher.processBlocks(signature.bytes, signature.getPadding(), signature.size);
                
                if (decrypted == null || decrypted[0] != 1) {
                    throw new IOException("503");
                }
                
                int index;
                // skip the padding bytes (0xFF)
                for (index = 1; index < decrypted.length && decrypted[index] == -1; index++) {
                }
                if (index == decrypted.length || decrypted[index] != 0) {
                    throw new IOException("504");
                }
                index++;
                
                // check algorithmId (18 bytes)
                for (int i = 0; i < 18; i++) {
                    if (decrypted[index + i] != algorithmId[i]) {
                        throw new IOException("505");
                    }
                }
                index += 18;
                
                if (decrypted[index] != macBuf[0] || decrypted[index + 1] != macBuf[1]) {
                    throw new IOException("506");
                }
                
                computeMac(data, length, Codec.decode(keyString));
                if (readMacTag() != macBufTag()) {
                    throw new IOException("507");
                }
                if (!ByteUtil.matchesTail(macInput, decrypted)) {
                    throw new IOException("508");
                }
                break;

            default:
                throw new IOException("509");
        }
    }
}

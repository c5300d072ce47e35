package unnamed;

// D: Session class extending Message; holds the parsed key fields and block data (用于会话对象)
public final class Session extends Message {

    public FixedNumber issuerKey = null;  // issuer key data
    public int version = 1;               // protocol version
    public byte[] exponent = null;        // transformed 8-byte block
    public byte[] modulus = null;         // raw 8-byte block
    public FixedNumber signature = null;  // signature value
    public FixedNumber tagA = null;       // tag A
    public FixedNumber tagB = null;       // tag B
    public int checksum = 0;              // stored checksum value
    private byte[] keyMaterial = null;    // key material for the block cipher
    public byte[] publicData = null;

    public Session(String name, byte[] key) {
        super(name);
        keyMaterial = key;
    }

    public final BlockProcessor createSigner(boolean encrypt) {
        return new BlockProcessor(signatureKey.toBigInt(), issuerKey.toBigInt(), encrypt);
    }

    public final BlockCipher createVerifier(boolean encrypt) {
        return new BlockCipher(keyMaterial, encrypt);
    }

    // D: computes checksum by chaining the checksums of all key fields (用于计算校验和)
    public final int computeChecksum() {
        int sum = 0;
        sum = issuerKey.computeChecksum(sum);
        sum = signature.computeChecksum(sum);
        sum = tagA.computeChecksum(sum);
        sum = tagB.computeChecksum(sum);
        return sum;
    }
}

package unnamed;

// The own secret key: a Message with the private key fields and the IV of their cipher
public final class Session extends Message {

    public FixedNumber privateExponent = null; // this and the three below are kept under the passphrase
    public int version = 1;               // protocol version
    public byte[] encryptedIv = null;     // the IV run through the passphrase cipher
    public byte[] iv = null;              // 8 random bytes stored in clear
    public FixedNumber primeP = null;
    public FixedNumber primeQ = null;
    public FixedNumber crtCoefficient = null;
    public int checksum = 0;              // stored checksum value
    private byte[] keyMaterial = null;    // key material for the block cipher
    public byte[] publicData = null;

    public Session(String name, byte[] key) {
        super(name);
        keyMaterial = key;
    }

    public final BlockProcessor createSigner(boolean encrypt) {
        return new BlockProcessor(modulus.toBigInt(), privateExponent.toBigInt(), encrypt);
    }

    public final BlockCipher createCipher(boolean encrypt) {
        return new BlockCipher(keyMaterial, encrypt);
    }

    // computes checksum by chaining the checksums of all key fields
    public final int computeChecksum() {
        int sum = 0;
        sum = privateExponent.computeChecksum(sum);
        sum = primeP.computeChecksum(sum);
        sum = primeQ.computeChecksum(sum);
        sum = crtCoefficient.computeChecksum(sum);
        return sum;
    }
}

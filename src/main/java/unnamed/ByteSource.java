package unnamed;

/**
 * Key of the secret-key cipher (the 16-byte MD5 digest of the passphrase).
 */
public final class ByteSource {
    public byte[] key;

    public ByteSource(byte[] key) {
        this.key = key;
    }
}

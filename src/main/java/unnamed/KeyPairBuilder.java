package unnamed;

/**
 * Holds the settings of an RSA key pair generation.
 */
public final class KeyPairBuilder {
    public static final BigInt ONE = new BigInt(new byte[] { 1 });

    public KeyGenSettings settings = null;
}

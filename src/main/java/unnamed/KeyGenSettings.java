package unnamed;

/**
 * RSA key generation parameters: 1024-bit keys, since FixedNumber holds at most 128 bytes.
 */
public final class KeyGenSettings {
    public BigInt publicExponent;
    public RandomSource random;
    public int bits = 1024;
    public int certainty = 80;

    public KeyGenSettings(BigInt publicExponent, RandomSource random) {
        this.publicExponent = publicExponent;
        this.random = random;
    }
}

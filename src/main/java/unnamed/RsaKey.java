package unnamed;

import java.math.BigInteger;

/**
 * An RSA key: its modulus and one exponent.
 */
public final class RsaKey {
    public BigInteger modulus;
    public BigInteger exponent;

    public RsaKey(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }
}

package unnamed;

/**
 * An RSA private key: x the modulus, y the private exponent, with the public exponent, the primes
 * and the CRT coefficient.
 */
public final class PrivateKeyData extends Point {
    public BigInt publicExponent;
    public BigInt primeP;
    public BigInt primeQ;
    public BigInt crtCoefficient;

    public PrivateKeyData(BigInt modulus, BigInt publicExponent, BigInt privateExponent, BigInt primeP,
            BigInt primeQ, BigInt exponentP, BigInt exponentQ, BigInt crtCoefficient) {
        super(modulus, privateExponent);
        this.publicExponent = publicExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
        this.crtCoefficient = crtCoefficient;
    }
}

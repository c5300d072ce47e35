package unnamed;

import java.math.BigInteger;

/**
 * Arbitrary-precision integer, a wrapper of java.math.BigInteger.
 */
public final class BigInt {
    private final BigInteger value;

    private BigInt(BigInteger value) {
        this.value = value;
    }

    /** From a two's-complement big-endian byte array. */
    public BigInt(byte[] b) {
        this(new BigInteger(b));
    }

    /** A probable prime of exactly bits bits; certainty 0 leaves the full test to the caller. */
    public BigInt(int bits, RandomSource random, byte certainty) {
        this(new BigInteger(bits, certainty, random));
    }

    /** The magnitude as an unsigned big-endian byte array, without a sign byte. */
    public final byte[] toByteArray() {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] magnitude = new byte[b.length - 1];
            System.arraycopy(b, 1, magnitude, 0, magnitude.length);
            return magnitude;
        }
        return b;
    }

    public final int bitLength() {
        return value.bitLength();
    }

    public final int compareTo(BigInt other) {
        return value.compareTo(other.value);
    }

    public final boolean equals(Object other) {
        return other instanceof BigInt && value.equals(((BigInt) other).value);
    }

    public final int hashCode() {
        return value.hashCode();
    }

    public final boolean isProbablePrime(int certainty) {
        return value.isProbablePrime(certainty);
    }

    public final BigInt mod(BigInt m) {
        return new BigInt(value.mod(m.value));
    }

    public final BigInt remainder(BigInt m) {
        return new BigInt(value.remainder(m.value));
    }

    public final BigInt gcd(BigInt other) {
        return new BigInt(value.gcd(other.value));
    }

    public final BigInt subtract(BigInt other) {
        return new BigInt(value.subtract(other.value));
    }

    public final BigInt multiply(BigInt other) {
        return new BigInt(value.multiply(other.value));
    }

    public final BigInt modInverse(BigInt m) {
        return new BigInt(value.modInverse(m.value));
    }

    public final BigInt modPow(BigInt exponent, BigInt m) {
        return new BigInt(value.modPow(exponent.value, m.value));
    }
}

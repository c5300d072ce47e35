package unnamed;

/**
 * An RSA key: x the modulus, y the exponent.
 */
public class Point extends BigNumber {
    public BigInt x;
    public BigInt y;

    public Point(BigInt x, BigInt y) {
        this.x = x;
        this.y = y;
    }
}

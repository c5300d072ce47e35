package unnamed;

/**
 * Base of the RSA key values that a Pair holds.
 */
public class BigNumber {
}

package unnamed;

import java.security.SecureRandom;

/**
 * Secure random source for key generation.
 */
public final class RandomSource extends SecureRandom {

    /** Eight fresh random bytes. */
    public static byte[] randomBytes() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        return b;
    }
}

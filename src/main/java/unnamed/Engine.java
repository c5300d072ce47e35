package unnamed;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Output-feedback mode over the 64-bit block cipher IDEA, one byte per call; the 16-byte key is
 * the MD5 digest of the passphrase. The key stream starts from a zero register and does not depend
 * on the direction: each byte is XORed with the next key stream byte, except that 0 and the key
 * stream byte itself pass unchanged. That map is its own inverse, so encrypting and decrypting are
 * the same operation, and no byte becomes 0 or stops being 0, so the leading zeros that
 * BlockCipher.transformKeepingLeadingZeros skips are the same on both sides.
 */
public final class Engine {
    private final IDEAEngine cipher;
    private byte[] register;
    private int used;

    public Engine(IDEAEngine cipher) {
        this.cipher = cipher;
    }

    public final void init(boolean encrypting, KeyParameter key) {
        cipher.init(true, key);
        register = new byte[cipher.getBlockSize()];
        used = register.length;
    }

    /** Transforms in[inOffset] with the next key stream byte into out[outOffset]; returns 1. */
    public final int processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        if (used == register.length) {
            cipher.processBlock(register, 0, register, 0);
            used = 0;
        }
        byte k = register[used++];
        byte b = in[inOffset];
        out[outOffset] = (b == 0 || b == k) ? b : (byte) (b ^ k);
        return 1;
    }
}

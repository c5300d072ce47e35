package unnamed;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The 64-bit block cipher under the secret-key mode: IDEA with a 16-byte key.
 */
public final class Entropy {
    private final IDEAEngine cipher = new IDEAEngine();

    public final void init(ByteSource key) {
        cipher.init(true, new KeyParameter(key.key));
    }

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public final int processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        return cipher.processBlock(in, inOffset, out, outOffset);
    }
}

package unnamed;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * Raw RSA: one block raised to the key's exponent modulo its modulus.
 */
public final class BlockEngine {
    public RsaKey key = null;
    public boolean forEncryption = false;
    public int padBits = 0; // bits that fill up the last byte of the modulus

    private int modulusBytes() {
        return (key.modulus.bitLength() + padBits) / 8;
    }

    /** Input block size: one byte less than the modulus when encrypting. */
    public final int blockSize() {
        return forEncryption ? modulusBytes() - 1 : modulusBytes();
    }

    /**
     * Processes length bytes from offset (fewer if the array ends first). Encrypting gives a
     * block of the modulus size; decrypting gives the value without leading zero bytes.
     */
    public final byte[] process(byte[] data, int offset, int length) {
        if (offset + length > data.length)
            length = data.length - offset;
        byte[] input = new byte[length + 1]; // leading zero keeps the value positive
        System.arraycopy(data, offset, input, 1, length);
        byte[] result = BigIntegers.asUnsignedByteArray(new BigInteger(input).modPow(key.exponent, key.modulus));
        if (forEncryption && result.length < modulusBytes()) {
            byte[] block = new byte[modulusBytes()];
            System.arraycopy(result, 0, block, block.length - result.length, result.length);
            return block;
        }
        if (!forEncryption && result.length == 1 && result[0] == 0)
            return new byte[0];
        return result;
    }
}

/*
 * Splits a byte range into chunks of the engine's block size and runs each chunk through a
 * BlockEngine that holds an RsaKey and a direction. The outputs are then joined in order into one
 * array.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

public final class BlockProcessor {
    public BlockEngine engine = null;

    public BlockProcessor() {
    }

    public BlockProcessor(BigInteger modulus, BigInteger exponent, boolean encrypting) {
        engine = new BlockEngine();
        engine.key = new RsaKey(modulus, exponent);
        engine.forEncryption = encrypting;
        int bits;
        // bits needed to fill up the last byte of the modulus
        if ((bits = modulus.bitLength()) % 8 == 0) {
            engine.padBits = 0;
            return;
        }
        // Example: a 1023-bit modulus leaves 1023 % 8 = 7, so padBits is 8 - 7 = 1. A 1024-bit
        // modulus returned above with 0.
        engine.padBits = 8 - bits % 8;
    }

    public final byte[] processBlocks(byte dataBuffer[], int inputOffset, int inputLength) {
        try {
            Vector resultList = new Vector();
            int resultSize = 0;
            int inputMaximum = inputOffset + inputLength;
            int blockSize = engine.blockSize();
            // The last chunk may be short: 129 bytes with a block size of 64 give chunks of 64, 64
            // and 1. Output sizes come from the engine, so the total is summed rather than taken
            // from inputLength.
            while (inputOffset < inputMaximum) {
                int itemLength = inputMaximum - inputOffset;
                if (itemLength > blockSize)
                    itemLength = blockSize;
                resultList.addElement(engine.process(dataBuffer, inputOffset, itemLength));
                resultSize += ((byte[]) resultList.lastElement()).length;
                inputOffset += blockSize;
            }
            byte outputData[] = new byte[resultSize];
            int outputOffset = 0;
            Enumeration resultElements = resultList.elements();
            while (resultElements.hasMoreElements()) {
                byte itemData[] = (byte[]) resultElements.nextElement();
                System.arraycopy(itemData, 0, outputData, outputOffset, itemData.length);
                outputOffset += itemData.length;
            }
            return outputData;
        } catch (Exception x) {
            new StringBuffer("process exception:").append(x.getMessage());
            // Any exception ends in null, including the null engine left by the no-argument
            // constructor.
            return null;
        }
    }

}

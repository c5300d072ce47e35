/*
 * Runs whole buffers through an IDEA engine keyed once in the constructor, block by block, and
 * returns null if the engine throws.
 */
package unnamed;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class BlockCipher {
	private Engine core = null;
	public boolean encrypting;

	public BlockCipher(byte keyData[], boolean encryptMode) {
		encrypting = encryptMode;
		core = new Engine(new IDEAEngine());
		core.init(encryptMode, new KeyParameter(keyData));
	}

	public BlockCipher() {
	}

	public final byte[] transform(byte sourceBuffer[]) {
		try {
			byte outputData[] = new byte[sourceBuffer.length];
			int readPosition = 0;
			// Each step advances by the count that processBlock returns, and output is written at
			// the same offset as the input.
			while (readPosition < outputData.length)
				readPosition += core.processBlock(sourceBuffer, readPosition,
						outputData, readPosition);
			return outputData;
		} catch (Exception x) {
			return null;
		}
	}

	/**
	 * Leading zero bytes stay zero and are never enciphered, so work starts at the first nonzero
	 * byte. For example, 120 zeros followed by 8 bytes give one block at offset 120.
	 */
	public final byte[] transformKeepingLeadingZeros(byte sourceBuffer[]) {
		byte outputData[] = new byte[sourceBuffer.length];
		int inputOffset;
		for (inputOffset = 0; inputOffset < sourceBuffer.length
				&& sourceBuffer[inputOffset] == 0; inputOffset++)
			outputData[inputOffset] = 0;
		try {
			for (; inputOffset < outputData.length; inputOffset += core
					.processBlock(sourceBuffer, inputOffset, outputData,
							inputOffset))
				;
			return outputData;
		} catch (Exception x) {
			return null;
		}
	}
}

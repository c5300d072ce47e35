/*
 * Feeds arbitrary bytes to a subclass one 32-bit word at a time. Bytes gather in a four-byte
 * buffer, or are read straight from the caller's array once aligned, and each full word goes to
 * processWord. finish appends 0x80 and zero bytes up to a word boundary, then passes the unpadded
 * bit length to processLength and calls processBlock.
 */
package unnamed;

/**
 * The GeneralDigest class implements the methods that update data for MD5 and
 * SHA-1 calculations.
 */
public abstract class GeneralDigest {
	private byte[] buffer = new byte[4];
	private int bufferOffset = 0;
	private long byteCount;

	public abstract int getDigestLength();

	public final void update(final byte[] data, int offset, int length) {
		// Completes a partly filled word first, so the direct path below starts only on a word
		// boundary.
		while (this.bufferOffset != 0 && length > 0) {
			updateByte(data[offset]);
			++offset;
			--length;
		}

		// The strict > leaves a final run of exactly four bytes to updateByte; e.g. 9 aligned
		// bytes give two direct words, then one buffered byte.
		while (length > this.buffer.length) {
			processWord(data, offset);
			offset += this.buffer.length;
			length -= this.buffer.length;
			this.byteCount += this.buffer.length;
		}
		
		while (length > 0) {
			updateByte(data[offset]);
			++offset;
			--length;
		}
	}

	public abstract int doFinal(byte[] digest, int offset);

	private void updateByte(final byte value) {
		this.buffer[this.bufferOffset++] = value;
		if (this.bufferOffset == this.buffer.length) {
			processWord(this.buffer, 0);
			this.bufferOffset = 0;
		}
		this.byteCount++;
	}

	public final void finish() {
		// Taken before padding, so only message bytes count: a 3-byte message gives 24.
		final long bitLength = this.byteCount << 3;
		updateByte((byte) 128);

		while (this.bufferOffset != 0) {
			updateByte((byte) 0);
		}

		processLength(bitLength);
		processBlock();
	}

	public void reset() {
		this.byteCount = 0;
		this.bufferOffset = 0;

		for (int i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = 0;
		}
	}

	protected abstract void processWord(final byte[] data, final int offset);
	protected abstract void processLength(final long bitLength);
	protected abstract void processBlock();
}

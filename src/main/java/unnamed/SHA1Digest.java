/*
 * Computes a SHA-1 digest on GeneralDigest's word feed. processWord packs bytes big-endian into
 * the first 16 slots of an 80-word array. processBlock expands them into the 80-word schedule and
 * runs 80 steps over five chaining values. processLength stores the bit count in words 14 and 15,
 * and doFinal writes 20 bytes, then resets for reuse.
 */
package unnamed;

/**
 * The SHA1Digest class implements the SHA-1 cryptographic hash algorithm.
 */
public final class SHA1Digest extends GeneralDigest {
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	private int stateE;
	private int[] words;
	private int wordCount;

	public SHA1Digest() {
		// Holds 16 input words plus 64 schedule words; it must exist before reset(), which clears
		// it.
		this.words = new int[80];

		reset();
	}

	public final int getDigestLength() {
		return 20; // 160 bits
	}

	protected final void processWord(final byte[] data, final int offset) {
		// Big-endian packing: bytes 61 62 63 64 (hex) become 0x61626364.
		this.words[this.wordCount++] = (data[offset] & 0xff) << 24
				| (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
				| data[offset + 3] & 0xff;
		if (this.wordCount == 16) {
			processBlock();
		}
	}

	private static void writeBigEndian(final int x, final byte[] output, final int offset) {
		output[offset] = (byte) (x >> 24);
		output[offset + 1] = (byte) (x >>> 16);
		output[offset + 2] = (byte) (x >>> 8);
		output[offset + 3] = (byte) x;
	}

	protected final void processLength(final long bitLength) {
		if (this.wordCount > 14) {
			processBlock();
		}

		// High half first, in line with the big-endian words; a 3-byte message stores 0 and 24.
		this.words[14] = (int) (bitLength >>> 32);
		this.words[15] = (int) bitLength;
	}

	/**
	 * The output array needs 20 bytes from offset.
	 */
	public final int doFinal(final byte[] output, final int offset) {
		finish();

		writeBigEndian(this.stateA, output, offset);
		writeBigEndian(this.stateB, output, offset + 4);
		writeBigEndian(this.stateC, output, offset + 8);
		writeBigEndian(this.stateD, output, offset + 12);
		writeBigEndian(this.stateE, output, offset + 16);
		reset();
		return 20;
	}

	public final void reset() {
		super.reset();
		this.stateA = 1732584193;
		this.stateB = -271733879;
		this.stateC = -1732584194;
		this.stateD = 271733878;
		this.stateE = -1009589776;
		this.wordCount = 0;

		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}

	private static int rotateLeft(final int x, final int n) {
		return x << n | x >>> 32 - n;
	}

	protected final void processBlock() {
		// Each schedule word is the XOR of the words 3, 8, 14 and 16 back, rotated left by 1. It
		// overwrites slots 16 to 79 for every block.
		for (int t = 16; t <= 79; t++) {
			this.words[t] = rotateLeft(this.words[t - 3] ^ this.words[t - 8]
					^ this.words[t - 14] ^ this.words[t - 16], 1);
		}

		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;
		int e = this.stateE;
		int t;
		// Four rounds of 20 steps use choice, parity, majority and parity, each with its own
		// constant. Every step shifts e from d, d from c, c from b rotated by 30, and b from a.
		for (t = 0; t <= 19; t++) {
			final int temp = rotateLeft(a, 5) + (b & c | ~b & d) + e + this.words[t]
					+ 1518500249;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}

		for (t = 20; t <= 39; t++) {
			final int temp = rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[t] + 1859775393;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}

		for (t = 40; t <= 59; t++) {
			final int temp = rotateLeft(a, 5) + (b & c | b & d | c & d) + e + this.words[t]
					+ -1894007588;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}

		for (t = 60; t <= 79; t++) {
			final int temp = rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[t] + -899497514;
			e = d;
			d = c;
			c = rotateLeft(b, 30);
			b = a;
			a = temp;
		}

		this.stateA += a;
		this.stateB += b;
		this.stateC += c;
		this.stateD += d;
		this.stateE += e;
		this.wordCount = 0;

		// All 80 slots are cleared, so words 0 to 13 are zero when processLength fills a fresh
		// block.
		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}
}

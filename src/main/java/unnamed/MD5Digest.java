/*
 * Computes an MD5 digest on GeneralDigest's word feed. processWord packs each four bytes
 * little-endian into a 16-word block and compresses it when the block is full. processLength
 * places the 64-bit bit count in words 14 and 15, and processBlock runs 64 steps and adds the
 * result into the four chaining values. doFinal pads via finish, writes 16 bytes and resets, so
 * one instance can hash successive messages.
 */
package unnamed;

/**
 * The MD5Digest class implements the MD5 cryptographic hash function. The MD5
 * message-digest algorithm takes as input a message of arbitrary length and
 * produces as output a 128-bit "fingerprint" or "message digest" of the input.
 */
public final class MD5Digest extends GeneralDigest {
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	/**
	 * Holds the current 16-word block; wordCount is how many slots are filled, and processBlock
	 * clears both after every block.
	 */
	private int[] words;
	private int wordCount;

	public MD5Digest() {
		// Must be allocated before reset(), which zeroes this array and would otherwise fail on
		// null.
		this.words = new int[16];

		reset();
	}

	public final int getDigestLength() {
		return 16; // 128 bits
	}

	protected final void processWord(final byte[] data, final int offset) {
		// Little-endian packing: bytes 61 62 63 64 (hex) become 0x64636261. The & 0xff masks stop
		// a negative byte sign-extending over the higher bytes.
		this.words[this.wordCount++] = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8
				| (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
		if (this.wordCount == 16) {
			processBlock();
		}
	}

	protected final void processLength(final long bitLength) {
		// More than 14 words means data already sits in slots 14 or 15, so that block is
		// compressed first and the length goes into a fresh zeroed block. For a 56-byte message,
		// padding ends at word 15 and forces the flush; for 55 bytes it ends at word 14 and needs
		// none.
		if (this.wordCount > 14) {
			processBlock();
		}

		// Low half in word 14 and high half in word 15, matching the little-endian word order; a
		// 3-byte message stores 24 and 0.
		this.words[14] = (int) (bitLength & 0xffffffffL);
		this.words[15] = (int) (bitLength >>> 32);
	}

	/**
	 * Writes the lowest byte first: 0x01020304 becomes 04 03 02 01. The >> on the top byte gives
	 * the same byte as >>> because the cast drops the sign bits.
	 */
	private static void writeLittleEndian(final int x, final byte[] output, final int offset) {
		output[offset] = (byte) x;
		output[offset + 1] = (byte) (x >>> 8);
		output[offset + 2] = (byte) (x >>> 16);
		output[offset + 3] = (byte) (x >> 24);
	}

	/**
	 * The output array needs 16 bytes from offset. Reset afterwards clears the state for the next
	 * message, and the return value is the byte count written.
	 */
	public final int doFinal(final byte[] output, final int offset) {
		finish();

		writeLittleEndian(this.stateA, output, offset);
		writeLittleEndian(this.stateB, output, offset + 4);
		writeLittleEndian(this.stateC, output, offset + 8);
		writeLittleEndian(this.stateD, output, offset + 12);
		reset();
		return 16;
	}

	public final void reset() {
		super.reset();
		// Standard MD5 starting chaining values, written as signed ints.
		this.stateA = 1732584193;
		this.stateB = -271733879;
		this.stateC = -1732584194;
		this.stateD = 271733878;
		this.wordCount = 0;

		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}

	/**
	 * Bits shifted out on the left re-enter on the right; e.g. rotateLeft(0x80000001, 1) is
	 * 0x00000003.
	 */
	private static int rotateLeft(final int x, final int n) {
		return x << n | x >>> 32 - n;
	}

	/**
	 * Bitwise choice: takes y where x has a 1 bit and z where it has a 0.
	 */
	private static int funcF(final int x, final int y, final int z) {
		return x & y | ~x & z;
	}

	/**
	 * Bitwise choice driven by z: takes x where z has a 1 bit and y where it has a 0.
	 */
	private static int funcG(final int x, final int y, final int z) {
		return x & z | y & ~z;
	}

	/**
	 * Serves the fourth round; its first four steps write the same expression inline.
	 */
	private static int funcH(final int x, final int y, final int z) {
		return y ^ (x | ~z);
	}

	protected final void processBlock() {
		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;

		// First round: funcF, shifts 7, 12, 17, 22, and words 0 to 15 in order. Each step updates
		// a, d, c, b in turn and adds the previous register.
		a = rotateLeft(a + funcF(b, c, d) + this.words[0] + -680876936, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + this.words[1] + -389564586, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + this.words[2] + 606105819, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + this.words[3] + -1044525330, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + this.words[4] + -176418897, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + this.words[5] + 1200080426, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + this.words[6] + -1473231341, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + this.words[7] + -45705983, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + this.words[8] + 1770035416, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + this.words[9] + -1958414417, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + this.words[10] + -42063, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + this.words[11] + -1990404162, 22) + c;
		a = rotateLeft(a + funcF(b, c, d) + this.words[12] + 1804603682, 7) + b;
		d = rotateLeft(d + funcF(a, b, c) + this.words[13] + -40341101, 12) + a;
		c = rotateLeft(c + funcF(d, a, b) + this.words[14] + -1502002290, 17) + d;
		b = rotateLeft(b + funcF(c, d, a) + this.words[15] + 1236535329, 22) + c;
		// Second round: funcG, shifts 5, 9, 14, 20; the word index starts at 1 and steps by 5
		// modulo 16.
		a = rotateLeft(a + funcG(b, c, d) + this.words[1] + -165796510, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + this.words[6] + -1069501632, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + this.words[11] + 643717713, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + this.words[0] + -373897302, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + this.words[5] + -701558691, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + this.words[10] + 38016083, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + this.words[15] + -660478335, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + this.words[4] + -405537848, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + this.words[9] + 568446438, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + this.words[14] + -1019803690, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + this.words[3] + -187363961, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + this.words[8] + 1163531501, 20) + c;
		a = rotateLeft(a + funcG(b, c, d) + this.words[13] + -1444681467, 5) + b;
		d = rotateLeft(d + funcG(a, b, c) + this.words[2] + -51403784, 9) + a;
		c = rotateLeft(c + funcG(d, a, b) + this.words[7] + 1735328473, 14) + d;
		b = rotateLeft(b + funcG(c, d, a) + this.words[12] + -1926607734, 20) + c;
		// Third round: inline XOR parity, shifts 4, 11, 16, 23; the word index starts at 5 and
		// steps by 3 modulo 16.
		a = rotateLeft(a + (b ^ c ^ d) + this.words[5] + -378558, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[8] + -2022574463, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[11] + 1839030562, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[14] + -35309556, 23) + c;
		a = rotateLeft(a + (b ^ c ^ d) + this.words[1] + -1530992060, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[4] + 1272893353, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[7] + -155497632, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[10] + -1094730640, 23) + c;
		a = rotateLeft(a + (b ^ c ^ d) + this.words[13] + 681279174, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[0] + -358537222, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[3] + -722521979, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[6] + 76029189, 23) + c;
		a = rotateLeft(a + (b ^ c ^ d) + this.words[9] + -640364487, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[12] + -421815835, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[15] + 530742520, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[2] + -995338651, 23) + c;
		// Fourth round: shifts 6, 10, 15, 21; the word index starts at 0 and steps by 7 modulo 16.
		a = rotateLeft(a + (c ^ (b | ~d)) + this.words[0] + -198630844, 6) + b;
		d = rotateLeft(d + (b ^ (a | ~c)) + this.words[7] + 1126891415, 10) + a;
		c = rotateLeft(c + (a ^ (d | ~b)) + this.words[14] + -1416354905, 15) + d;
		b = rotateLeft(b + (d ^ (c | ~a)) + this.words[5] + -57434055, 21) + c;
		a = rotateLeft(a + funcH(b, c, d) + this.words[12] + 1700485571, 6) + b;
		d = rotateLeft(d + funcH(a, b, c) + this.words[3] + -1894986606, 10) + a;
		c = rotateLeft(c + funcH(d, a, b) + this.words[10] + -1051523, 15) + d;
		b = rotateLeft(b + funcH(c, d, a) + this.words[1] + -2054922799, 21) + c;
		a = rotateLeft(a + funcH(b, c, d) + this.words[8] + 1873313359, 6) + b;
		d = rotateLeft(d + funcH(a, b, c) + this.words[15] + -30611744, 10) + a;
		c = rotateLeft(c + funcH(d, a, b) + this.words[6] + -1560198380, 15) + d;
		b = rotateLeft(b + funcH(c, d, a) + this.words[13] + 1309151649, 21) + c;
		a = rotateLeft(a + funcH(b, c, d) + this.words[4] + -145523070, 6) + b;
		d = rotateLeft(d + funcH(a, b, c) + this.words[11] + -1120210379, 10) + a;
		c = rotateLeft(c + funcH(d, a, b) + this.words[2] + 718787259, 15) + d;
		b = rotateLeft(b + funcH(c, d, a) + this.words[9] + -343485551, 21) + c;

		// The working registers are added back into the chaining state, with int overflow wrapping
		// modulo 2^32.
		this.stateA += a;
		this.stateB += b;
		this.stateC += c;
		this.stateD += d;
		// Clearing the block keeps words 0 to 13 zero when processLength writes the length into a
		// fresh block.
		this.wordCount = 0;

		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}
	}
}

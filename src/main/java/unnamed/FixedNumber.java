/*
 * Holds an unsigned big-endian number right-aligned in a zero-padded 128-byte buffer, with size
 * counting its significant bytes. It converts the number to and from a packet with a 2-byte
 * header, a BigInteger or a padded array. Every constructor except the empty one goes through
 * load, which fills the buffer from a packet or from raw bytes and can then run a BlockCipher over
 * it. Ciphering keeps both the plain and the ciphered form.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public final class FixedNumber {
	private static int HEADER_LENGTH = 2;
	private static int MAX_LENGTH = 128; // bytes
	public byte[] bytes = null;
	private byte[] originalBytes = null;
	public int size = 0;
	private int flags = 0;
	private int checksum = 0;

	public FixedNumber() {
	}

	public FixedNumber(byte[] data, int offset, BlockCipher cipher) {
		load(true, data, offset, cipher);
	}

	// two options for construction from raw bytes; the cipher, if given, is applied afterwards
	private byte[] load(boolean attributed, byte[] buffer, int offset,
			BlockCipher cipher) {
		// With attributed set, a header and its data are read at offset. Otherwise the whole array
		// is raw data, and a nonzero offset raises 101.
		try {
			if (attributed)
				readPacket(buffer, offset);
			else {
				if (offset != 0)
					throw new IOException(Integer.toString(101));
				parseBytes(buffer);
			}
			// Encrypting keeps bytes plain and stores the ciphertext in originalBytes. Decrypting
			// keeps the input in originalBytes and replaces bytes with the plaintext.
			if (cipher != null) {
				if (cipher.encrypting) {
					originalBytes = cipher.transformKeepingLeadingZeros(bytes);
				} else {
					originalBytes = bytes;
					bytes = cipher.transformKeepingLeadingZeros(originalBytes);
				}
			}
		} catch (Exception x) {
			// Checked IOExceptions with their numeric codes escape unchanged, even though the
			// constructors declare none.
			throw sneakyThrow(x);
		}
		return bytes;
	}

	public FixedNumber(BigInteger value) {
		load(false, BigIntegers.asUnsignedByteArray(value), 0, null);
	}

	public FixedNumber(BigInteger value, BlockCipher cipher) {
		load(false, BigIntegers.asUnsignedByteArray(value), 0, cipher);
	}

	public FixedNumber(byte[] value) {
		load(false, value, 0, null);
	}

	// reads a packet whose header holds the number of significant bytes
	private int readPacket(byte[] sourceBuffer, int inputOffset)
			throws IOException {
		try {
			// The raw 16-bit header is kept in checksum, and ByteUtil.byteLength turns it into the
			// data length. toBytes writes ByteUtil.bitLength at this position.
			checksum = ByteUtil.readShort(sourceBuffer, inputOffset);
			int dataLength;
			if ((dataLength = ByteUtil.byteLength(checksum)) <= 0) {
				bytes = new byte[0];
				return (inputOffset + HEADER_LENGTH);
			}
			if (dataLength > MAX_LENGTH)
				throw new IOException(Integer.toString(102));
			size = dataLength;
			int dataStart = inputOffset + HEADER_LENGTH;
			int paddingLength = MAX_LENGTH - dataLength;
			// zero out padding
			bytes = new byte[MAX_LENGTH];
			for (int i = 0; i < paddingLength; ++i)
				bytes[i] = 0;
			// copy to buffer
			System.arraycopy(sourceBuffer, dataStart, bytes, paddingLength,
					dataLength);
			// Example: a header at offset 10 with 20 data bytes returns 10 + 2 + 20 = 32. load
			// ignores this value.
			return (dataLength + dataStart); // source offset plus data length
		} catch (Exception x) {
			// The 102 raised for a length over 128 is caught here and resurfaces as 103, as does
			// any out-of-range read.
			throw new IOException(Integer.toString(103));
		}
	}

	public final byte[] toBytes() throws IOException {
		try {
			byte[] destinationBuffer = new byte[size + HEADER_LENGTH];
			// Only the tail is copied. With size 20, bytes 108..127 go to positions 2..21.
			ByteUtil.writeValue(ByteUtil.bitLength(bytes), destinationBuffer, 0);
			System.arraycopy(bytes, getPadding(), destinationBuffer,
					HEADER_LENGTH, size);
			return destinationBuffer;
		} catch (Exception x) {
			throw new IOException(Integer.toString(104));
		}
	}

	// builds the packet from the data as it was before the cipher was applied
	public final byte[] toOriginalBytes() throws IOException {
		try {
			byte[] destinationBuffer = new byte[size + HEADER_LENGTH];
			// The data comes from the ciphered tail, while the header is computed from the plain
			// bytes. Without a cipher, originalBytes is null and 106 is thrown.
			System.arraycopy(originalBytes, originalBytes.length - size, destinationBuffer,
					HEADER_LENGTH, size);
			ByteUtil.writeValue(ByteUtil.bitLength(bytes), destinationBuffer, 0);
			return destinationBuffer;
		} catch (Exception x) {
			throw new IOException(Integer.toString(106));
		}
	}

	private byte[] parseBytes(byte b[]) throws IOException {
		try {
			int totalLength;
			if ((totalLength = b.length) <= 0) {
				bytes = new byte[0];
				return bytes;
			}
			if (totalLength > MAX_LENGTH)
				throw new IOException(Integer.toString(107));
			// size comes from ByteUtil rather than b.length, and only the last size bytes of b are
			// kept. If size is 3 for a 5-byte b, bytes 2..4 land at 125..127.
			size = ByteUtil.byteLength(ByteUtil.bitLength(b));
			int dataStart = totalLength - size;
			int paddingLength = MAX_LENGTH - size;
			bytes = new byte[MAX_LENGTH];
			for (int i = 0; i < paddingLength; ++i)
				bytes[i] = 0;
			System.arraycopy(b, dataStart, bytes, paddingLength, size);
			return bytes;
		} catch (Exception x) {
			// An array over 128 bytes raises 107, which this catch turns into 108.
			throw new IOException(Integer.toString(108));
		}
	}

	public final int getPadding() {
		return bytes.length - size;
	}

	public final int getTotalLength() {
		return size + HEADER_LENGTH;
	}

	public final int computeChecksum(int accumulate) {
		// Sums the two header bytes, then each byte after the leading zeros, folding carries back
		// into 16 bits. Finally it adds accumulate, so a running total can pass through several
		// numbers.
		int header = ByteUtil.bitLength(bytes);
		int checkSumValue = (header & 255) + ((header >> 8) & 255);
		int pad = 0;
		// skip padding
		while (pad < bytes.length && bytes[pad] == 0)
			++pad;
		for (int i = pad; i < bytes.length; ++i) {
			checkSumValue = addWithCarry(checkSumValue, 255 & bytes[i]);
		}
		return addWithCarry(checkSumValue, accumulate);
	}

	private static int addWithCarry(int x, int y) {
		// 65535 << 16 binds before &, so the mask covers bits 16..31. Example: 0xFFFF + 2 =
		// 0x10001 folds to 0x0001 + 1 = 2.
		if (((x += y) & 65535 << 16) != 0)
			x = (x & 65535) + (x >> 16);

		return x & 65535;
	}

	public final BigInteger toBigInt() {
		// Only a full 128-byte buffer is widened. The 256-byte result replaces bytes, so
		// getPadding and toPaddedBytes afterwards see the longer buffer.
		if (bytes != null && bytes.length == MAX_LENGTH
				&& (bytes[0] != 0 || bytes[1] != 0 || bytes[2] != 0)) {
			// prepend zeros so the value is read as positive
			byte[] newBuffer = new byte[MAX_LENGTH * 2];
			for (int i = 0; i < MAX_LENGTH; ++i)
				newBuffer[i] = 0;
			System.arraycopy(bytes, 0, newBuffer, MAX_LENGTH, bytes.length);
			bytes = newBuffer;
		}
		return new BigInteger(bytes);
	}

	public final byte[] toPaddedBytes(int desiredLength) {
		// Longer requests get zeros in front. Shorter or equal ones keep only the last
		// desiredLength bytes; for example, 20 from 128 copies from index 108.
		if (desiredLength > bytes.length) {
			int paddingLength = desiredLength - bytes.length;
			byte[] destinationBuffer = new byte[desiredLength];
			for (int i = 0; i < paddingLength; ++i)
				destinationBuffer[i] = 0; // leading zeros

			System.arraycopy(bytes, 0, destinationBuffer, paddingLength,
					bytes.length);
			return destinationBuffer;
		} else {
			byte[] destinationBuffer = new byte[desiredLength];
			System.arraycopy(bytes, (bytes.length - desiredLength),
					destinationBuffer, 0, desiredLength);
			return destinationBuffer;
		}
	}

	public final FixedNumber copy() {
		// Both arrays are duplicated, so ciphering or widening one instance leaves the other
		// unchanged.
		FixedNumber f = new FixedNumber();
		if (bytes != null) {
			f.bytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, f.bytes, 0, bytes.length);
		}
		if (originalBytes != null) {
			f.originalBytes = new byte[originalBytes.length];
			System.arraycopy(originalBytes, 0, f.originalBytes, 0,
					originalBytes.length);
		}
		f.size = size;
		f.flags = flags;
		f.checksum = checksum;
		return f;
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception propagates unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(x).
		throw (T) thrown;
	}
}

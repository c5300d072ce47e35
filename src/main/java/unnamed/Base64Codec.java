package unnamed;

/**
 * Base64 encoder and decoder class.
 *
 */
public final class Base64Codec
{

    /* The base64 alphabet */
    private static final byte[] encodeTable =
            {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                    'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
                    'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
                    'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
            };

    /* Decoding - private. */
    private static final byte[] decodeTable =
            {
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x3E, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x3F, (byte) 0x34, (byte) 0x35,
                    (byte) 0x36, (byte) 0x37, (byte) 0x38, (byte) 0x39, (byte) 0x3A, (byte) 0x3B, (byte) 0x3C, (byte) 0x3D, (byte) 0x80, (byte) 0x80,
                    (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
                    (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B, (byte) 0x0C, (byte) 0x0D, (byte) 0x0E,
                    (byte) 0x0F, (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x13, (byte) 0x14, (byte) 0x15, (byte) 0x16, (byte) 0x17, (byte) 0x18,
                    (byte) 0x19, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x1A, (byte) 0x1B, (byte) 0x1C,
                    (byte) 0x1D, (byte) 0x1E, (byte) 0x1F, (byte) 0x20, (byte) 0x21, (byte) 0x22, (byte) 0x23, (byte) 0x24, (byte) 0x25, (byte) 0x26,
                    (byte) 0x27, (byte) 0x28, (byte) 0x29, (byte) 0x2A, (byte) 0x2B, (byte) 0x2C, (byte) 0x2D, (byte) 0x2E, (byte) 0x2F, (byte) 0x30,
                    (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
            };

    /**
     * Our internal Base64State object, which tracks the intermediate checksum
     * during our decoding operations.
     */

    public Base64State checksum = new Base64State();


    /**
     * Always writes four characters at out[outIndex..outIndex+3] and returns 4. len 3 or more
     * encodes three bytes, 2 pads with one '=', 1 with two: "Man" gives "TWFu", "M" gives "TQ==".
     * With len 0 or less only the first character is written.
     */
    public static int encodeBlock(byte[] raw, int rawIndex, int len, byte[] out, int outIndex)
    {
        // Masking after the shift discards sign-extension bits, so bytes at or above 0x80 still
        // give an index in 0..63.
        out[outIndex] = encodeTable[(raw[rawIndex] >> 2) & 0x3F];

        if(len > 2)
        {
            out[outIndex + 1] = encodeTable[((raw[rawIndex] << 4) & 0x30) | ((raw[rawIndex + 1] >> 4) & 0x0f)];
            out[outIndex + 2] = encodeTable[((raw[rawIndex + 1] << 2) & 0x3c) | ((raw[rawIndex + 2] >> 6) & 0x03)];
            out[outIndex + 3] = encodeTable[raw[rawIndex + 2] & 0x3f];
        }
        else if(len > 1)
        {
            out[outIndex + 1] = encodeTable[((raw[rawIndex] << 4) & 0x30) | ((raw[rawIndex + 1] >> 4) & 0x0f)];
            out[outIndex + 2] = encodeTable[((raw[rawIndex + 1] << 2) & 0x3c)];
            out[outIndex + 3] = (byte) '=';
        }
        else if(len > 0)
        {
            out[outIndex + 1] = encodeTable[((raw[rawIndex] << 4) & 0x30)];
            out[outIndex + 2] = (byte) '=';
            out[outIndex + 3] = (byte) '=';
        }

        /* and return the number of bytes of output data used. */
        return 4;
    }

    /**
     * Decodes a block of Base64 data.
     */

    private static int decodeBlock(byte[] in, byte[] out, int outIndex)
    {
        // All four bytes must be below 0x80, since they index the 128-entry decodeTable and a
        // negative byte throws. An entry with bit 0x80 set makes the block return -1 before
        // anything is written. "TQ==" gives 0x4D, as (19 << 2) | (16 >> 4) = 77.
        byte p2 = in[2];
        byte p3 = in[3];
        byte p0 = decodeTable[in[0]];
        byte p1 = decodeTable[in[1]];
        byte p2d = decodeTable[p2];
        byte p3d = decodeTable[p3];

        if(p2 == '=')
        {
            /* all signs parsed? or did we find an error? */
            if((p0 & 0x80) != 0 || (p1 & 0x80) != 0) return -1;

            /* make one byte from the two first ones. */
            out[outIndex] = (byte) (0xFC & (p0 << 2) | 0x03 & (p1 >> 4));
            return 1;
        }
        else if(p3 == '=')
        {
            if((p0 & 0x80) != 0 || (p1 & 0x80) != 0 ||
                    (p2d & 0x80) != 0) return -1;

            out[outIndex] = (byte) (0xFC & (p0 << 2) | 0x03 & (p1 >> 4));
            out[outIndex + 1] = (byte) (0xF0 & (p1 << 4) | 0x0F & (p2d >> 2));
            return 2;
        }
        else
        {
            if((p0 & 0x80) != 0 || (p1 & 0x80) != 0 ||
                    (p2d & 0x80) != 0 || (p3d & 0x80) != 0) return -1;

            out[outIndex] = (byte) (0xFC & (p0 << 2) | 0x03 & (p1 >> 4));
            out[outIndex + 1] = (byte) (0xF0 & (p1 << 4) | 0x0F & (p2d >> 2));
            out[outIndex + 2] = (byte) (0xC0 & (p2d << 6) | 0x3F & p3d);
            return 3;
        }
    }


    /**
     * Decodes Base64 data followed by a line starting with '=' that holds its checksum.
     *
     * @return the number of decoded bytes, or -1 on error or checksum mismatch.
     */

    public final int decode(byte[] in, byte[] out)
    {
        /* initialize local vars */
        int _out_pos = 0;
        int insize = in.length;
        int outsize = out.length;
        int out_size_original;
        byte[] inb = new byte[4];
        byte[] checksumBytes;
        int inb_pos = 0;
        int checksumPos = 0;
        boolean at_line_start;
        boolean equals_sign_found;

        // A reused instance starts each call from the initial value, so checksum reflects only the
        // latest decode.
        this.checksum.value = Base64State.INITIAL;

        // Bytes of out past the returned count read as zero.
        for(int d = 0; d < outsize; d++)
            out[d] = 0x00;

        out_size_original = outsize;

        checksumBytes = new byte[4];
        equals_sign_found = false;
        // Starting true treats the first input character as a line start, so the input may begin
        // with the checksum line.
        at_line_start = true;

        // Expected input is Base64 lines, then a line beginning with '=' and holding exactly four
        // Base64 characters that encode the checksum. The first character of any later line ends
        // the scan. An '=' elsewhere is padding and joins the current group.
        for(int j = 0; j < insize; j++)
        {
            // reject bytes outside 7-bit ASCII
            if((in[j] & 0x80) != 0) return -1;

            /* skip whitespace */
            if(in[j] == ' ' || in[j] == '\t' || in[j] == '\r') continue;

            /* newline: the next character starts a new line */
            if(in[j] == '\n')
            {
                at_line_start = true;
                continue;
            }

            /* after the '=' marker, the rest of its line holds the checksum */
            if(equals_sign_found)
            {
                if(at_line_start)
                    break;

                // A fifth checksum character on the marker line fails the decode.
                if(checksumPos >= 4)
                    return -1;

                checksumBytes[checksumPos++] = in[j];
                continue;
            }
            else if(at_line_start)
            {
                at_line_start = false;

                /* an '=' at the start of a line marks the checksum */
                if(in[j] == '=')
                {
                    equals_sign_found = true;
                    continue;
                }
            }

            inb[inb_pos++] = in[j];

            /* got four Base64 bytes, then */
            if(inb_pos >= 4)
            {

                // decodeBlock writes up to three bytes per group, so out should hold three bytes
                // for every four input characters.
                if(outsize <= 0)
                    return -1;

                int errcode = decodeBlock(inb, out, _out_pos);
                if(errcode > 0)
                {
                    // The checksum runs over decoded bytes in order, never over the Base64 text or
                    // the checksum line.
                    this.checksum.update(out, _out_pos, errcode);
                    _out_pos += errcode;
                    outsize -= errcode;
                    inb_pos = 0;
                }
                else
                    return -1;
            }
        }

        // Full groups are decoded inside the loop, so at most three characters remain here and any
        // leftover fails; data characters must come in multiples of four.
        if(inb_pos > 0)
        {
            if(inb_pos != 4)
                return -1;

            if(outsize < 3) return -1;

            int errcode = decodeBlock(inb, out, _out_pos);
            if(errcode > 0)
            {
                //append decoded bytes to checksum
                this.checksum.update(out, _out_pos, errcode);
                //increment total decoded bytes
                outsize -= errcode;
            }
            else
                return -1;
        }

        /* did we get the checksum bytes? */
        if(checksumPos != 4)
            return -1;

        // the checksum sent in the encoded payload is the checksum for the *decoded* data.
        byte[] decodedChecksum = new byte[3];
        decodeBlock(checksumBytes, decodedChecksum, 0);

        // Four Base64 characters carry exactly three bytes, so only the low 24 bits of the running
        // value are compared.
        if((this.checksum.value & 0x00FFFFFF) != ByteUtil.toInt(decodedChecksum))
            return -1;

        // tell caller how many bytes we've decoded
        return (out_size_original - outsize);
    }


    /**
     * Decodes the four Base64 characters of a checksum, in int form.
     *
     * @param in  The Base64-encoded string, as a byte-array.
     * @param pos The position in the byte-array at which the checksum starts.
     * @return The decoded checksum value.
     */

    public static int readChecksum(final byte[] in, int pos)
    {
        /* copy the needed bytes locally */
        byte[] chars = new byte[4];
        // Needs four bytes from pos; fewer throws IndexOutOfBoundsException.
        System.arraycopy(in, pos, chars, 0, 4);

        /* now decode these bytes, and get a 3-byte value */
        byte[] result = new byte[3];
        // The -1 return is not checked; decodeBlock writes nothing on error, so result keeps its
        // initial zero bytes.
        decodeBlock(chars, result, 0);

        /* and now we just use this new value. */
        return ByteUtil.toInt(result);
    }


}

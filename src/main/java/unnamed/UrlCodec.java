package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * URL encoder and decoder class.
 *
 */

public final class UrlCodec
{

    /**
     * Decodes '+' to space and "%XX" to byte 0xXX, so "a%41+b" gives "aA b"; other bytes pass
     * through, including those at or above 0x80. A trailing '%' stays literal, '%' before a
     * non-hex character is dropped, and a lone hex digit as in "%4z" or a trailing "%4" writes
     * 0x04. Only the first count bytes of in are read.
     */
    public static int urlDecode(byte[] in, int count, OutputStream os)
            throws IOException
    {

        // init
        int inLen = 0;

        // wrap the incoming data in an inputstream to make it easier to process.
        ByteArrayInputStream is = new ByteArrayInputStream(in, 0, count);

        // initialize local vars
        byte[] b = new byte[2];
        // When set, the next pass reprocesses b[0] instead of reading, so the character after a
        // lone hex digit still gets '+' and '%' handling.
        boolean useLast = false;

        while(is.available() > 0 || useLast)
        {

            // read in the byte to process
            if(!useLast)
                b[0] = (byte) is.read();
            else
                useLast = false;

            // count this input byte
            inLen++;

            // process this input byte.
            switch(b[0])
            {
                // If we find a plus sign, turn it into a space!
                case '+':
                    os.write(' ');
                    break;

                // find a percent sign?
                case '%':
                    if(is.available() > 0)
                    {
                        try
                        {
                            // read in a character
                            b[0] = (byte) is.read();
                            inLen++;
                            if(ByteUtil.isHex(b[0]))
                            {
                                // Read in the second nibble.
                                if(is.available() > 0)
                                {
                                    // all is well, read in the second byte!
                                    b[1] = (byte) is.read();
                                    inLen++;
                                    if(ByteUtil.isHex(b[1]))
                                    {
                                        // b holds two ASCII hex digits, so {'4','1'} parses to
                                        // 0x41; write(int) keeps the low eight bits.
                                        os.write(
                                                Integer
                                                        .parseInt(
                                                                Codec
                                                                        .encode(b),
                                                                16));
                                    }
                                    else
                                    {
                                        // a single hex digit: write its value and process the following character next
                                        byte next = b[1];
                                        useLast = true;
                                        inLen--; // counted again when reprocessed
                                        b[1] = b[0];
                                        // Left-padding with '0' turns the lone digit into a
                                        // two-digit string, "4" becoming "04".
                                        b[0] = '0';
                                        os
                                                .write(Integer
                                                        .parseInt(
                                                                Codec
                                                                        .encode(b),
                                                                16));
                                        b[0] = next;
                                    }
                                }
                                else
                                {
                                    // a single trailing hex digit: write its value
                                    b[1] = b[0];
                                    b[0] = '0';
                                    os
                                            .write(Integer
                                                    .parseInt(Codec
                                                            .encode(b), 16));
                                }
                            }
                            else
                                os.write(b[0]);
                        }
                        catch(Exception e)
                        {
                            // rethrow as an IO exception.
                            throw new IOException(e.getMessage()+" in urldecode");
                        }
                    }
                    else
                        os.write('%');
                    break;

                // by default, we just pass through characters.
                default:
                    os.write(b[0]);
                    break;

            }
        }

        return inLen;

    }

    /**
     * Writes the array of bytes provided to the stream in url-encoded form.
     *
     * @param values The byte-array to encode
     * @param valLen The length of the byte-array to be encoded.
     * @param os     The stream receiving the encoded bytes.
     * @return The length of the url-encoded byte-array.
     */

    public static int urlEncode(byte[] values, int valLen, OutputStream os)
            throws IOException
    {

        // wrap the data in an inputstream to make it easier to process.
        ByteArrayInputStream is = new ByteArrayInputStream(values, 0, valLen);
        int outSize = 0;

        // and process each byte in the multibyte-array
        while(is.available() > 0)
        {

            // this byte to be processed
            byte b;

            // get the next byte in the input stream.
            b = (byte) is.read();

            // does this byte need to be encoded?
            /* 0x0d, 0x0a: CR and LF resp.
            0x20: space
            0x26: ampersand (&)
            0x3f: ? character
            0x40: at sign (@)
            0x3d: equal sign
            0x28: open paren (
            0x29: close paren )
            */
            if(b < 0 || "?= ()&@\r\n\t\\/|+%".indexOf(b) != -1)
            {
                // write the %XX escape
                os.write('%');
                // Bytes at or above 0x80 are negative here and always escaped. The added '0' keeps
                // escapes at two hex digits, tab becoming "%09"; toHexString gives lowercase, so
                // 0xE9 becomes "%e9".
                if((b & 0xFF) < 0x10)
                    os.write('0');
                os.write(Integer.toHexString(b & 0xFF).getBytes());
                outSize += 2;
            }
            else
            {

                // no encoding needed, just move the byte along.
                os.write(b & 0xFF);
            }
            // Each escape counts three output bytes and each literal byte one, matching what was
            // written.
            outSize++;
        }
        return outSize;
    }

}

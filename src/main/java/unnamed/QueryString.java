package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A set of name-value pairs that is parsed from, or encoded into, a query string.
 *
 */
public final class QueryString
{

    /**
     * The contents of the QueryString as a map of (Key,Value) pairs.
     */

    public Hashtable map = null;

    /**
     * Flags selecting which parts of each name-value pair get the extra encoding:
     * 1 for values, 2 for keys.
     */
    private int flags = 0;

    /**
     * The name-value pair separator used for encoding and default parsing.
     */
    private static String pairSeparator = "&";

    static
    {
        // makes sure UrlCodec is loaded
        new UrlCodec();
    }

    /**
     * Creates a QueryString intended to be populated with data to be sent to the server.
     * The method set() is used to add data to the QueryString.
     *
     * @see QueryString#set
     */
    public QueryString()
    {
        this.map = new Hashtable();
    }

    /**
     * Creates a QueryString intended to be populated with data to be sent to the server.
     * The method set() is used to add data to the QueryString.
     *
     * @param flags A bitfield containing flags that indicate which portions
     *              of each name-value pair get the extra encoding.
     * @see QueryString#set
     */
    public QueryString(int flags)
    {
        this.flags = flags;
        this.map = new Hashtable();
    }

    /**
     * Creates a new QueryString object by parsing the provided String, with no flags set.
     * The QueryString body parameter should be passed in the form of "key=value&key2=value2&...".
     *
     * @param decodedQueryString The querystring body in the form of "key=value&key2=value2..."
     */
    public QueryString(String decodedQueryString) throws IOException
    {
        this.flags = 0;
        this.map = parseDefault(decodedQueryString, 0);
    }

    /**
     * Creates a new QueryString object from the data contained in the byte-array, using the flags
     * to indicate which portions of each name-value pair get the extra encoding.
     *
     * @param encodedQueryString The urlencoded querystring body to be filled into this object, in the
     *                           form of a byte array.
     * @param flags              A bitfield containing flags that indicate which portions
     *                           of each name-value pair get the extra encoding.
     */
    public QueryString(byte[] encodedQueryString, int flags) throws IOException
    {
        this.flags = flags;
        this.map = parseDefault(Codec.encode(encodedQueryString), this.flags);
    }

    /**
     * Creates a new QueryString object by parsing the provided String; the byte argument is not used.
     *
     * @param decodedQueryString The querystring body to be parsed.
     */
    public QueryString(String decodedQueryString, byte flags)
    {
        this.map = parseDefault(decodedQueryString, 0);
    }

    /**
     * Adds a name-value pair to the querystring!
     *
     * @param key   Name for the name-value pair
     * @param value String value for the name-value pair
     */
    public final void set(String key, String value)
    {
        // Hashtable rejects null, so a null key or value throws NullPointerException; an existing
        // key gets its value replaced.
        this.map.put(key, value);
    }

    /**
     * Joins "name=value" pairs with the separator in Hashtable enumeration order, which need not
     * match insertion order. Each part gets the flag-selected encoding first and URL escaping
     * second, the reverse of parsing. With flags 0, key a with value "b c" gives "a=b%20c".
     */
    public final String encode() throws IOException
    {
        StringBuffer result = new StringBuffer();

        for(Enumeration keys = this.map.keys(); keys.hasMoreElements();)
        {

            // get key
            String name = (String) keys.nextElement();

            // add it in
            if(result.length() > 0)
                result.append(pairSeparator);

            // and the value
            String value = (String) this.map.get(
                    name);

            // The empty name is written as the bare value because parsePair files any pair lacking
            // a name under the empty key; writing "=x" would read back as the value "=x".
            if(name.equals(""))
                result.append(decodeValue(hexIfFlagged(value, this.flags, 1, true), true));
            else
                result.append(decodeValue(hexIfFlagged(name, this.flags, 2, true), true))
                        .append("=")
                        .append(decodeValue(hexIfFlagged(value, this.flags, 1, true), true));
        }

        return result.toString();
    }

    /**
     * Returns a value from the querystring matching the key given.
     *
     * @param key Name whose value is to be fetched.
     * @return The value matching the key.
     */
    public final String get(String key)
    {
        return (String) this.map.get(key);
    }

    /**
     * Determines whether a name-value pair identified by the key given exists.
     *
     * @return true if the key exists, false if it doesn't.
     */
    public final boolean has(String key)
    {
        return this.map.containsKey(key);
    }

    /**
     * Removes the key from the querystring, if it exists.
     *
     * @param key The name of the pair to be removed.
     */
    public final void remove(String key)
    {
        this.map.remove(key);
    }

    /**
     * Returns the value matching the key as an int.
     *
     * @param key          The name whose value is to be fetched.
     * @param defaultValue The default value if the key doesn't exist or isn't a number.
     * @return The numeric value matching the key.
     */
    public final int getInt(String key, int defaultValue)
    {
        String data = null;

        if((data = get(key)) != null)
        {
            // convert this value to an integer.
            try
            {
                // Accepts only decimal digits with an optional sign; a value with spaces, an empty
                // value or one beyond int range such as "2147483648" yields defaultValue.
                return Integer.parseInt(data, 10);
            } catch(NumberFormatException nfe)
            {
                return defaultValue;
            }
        }
        else
        {
            // we don't have this key, give them their default.
            return defaultValue;
        }
    }

    /**
     * Returns the value matching the key as a long.
     *
     * @param key          The name whose value is to be fetched.
     * @param defaultValue The default value if the key doesn't exist or isn't a number.
     * @return The numeric value matching the key.
     */
    public final long getLong(String key, long defaultValue)
    {
        String data = null;

        if((data = get(key)) != null)
        {
            // convert this value to a long.
            try
            {
                return Long.parseLong(data, 10);
            } catch(NumberFormatException nfe)
            {
                return defaultValue;
            }
        }
        else
        {
            // we don't have this key, give them their default.
            return defaultValue;
        }
    }

    /**
     * The copy has its own map and the same flags, so set or remove on one leaves the other
     * unchanged; the shared String values are immutable.
     */
    public final QueryString copy()
    {
        QueryString result = new QueryString(this.flags);
        for(Enumeration e = this.map.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            result.map.put(key, this.map.get(key));
        }
        return result;
    }

    private static Hashtable parseDefault(String decoded, int flags)
    {
        return (parseWith(decoded, flags, pairSeparator));
    }

    /**
     * Always parses with flags 0, so no flag-selected decoding is applied.
     */
    public static Hashtable parseBytes(byte[] raw, String separator) throws IOException
    {
        return (parseWith(Codec.encode(raw), 0, separator));
    }

    /**
     * Each piece between separators becomes one entry, even an empty one, so "a=1&" adds an entry
     * under the empty key. A later duplicate key replaces an earlier one. The separator must be
     * non-empty, or pos never advances.
     */
    private static Hashtable parseWith(String decoded, int flags,
                                       String separator)
    {
        // initalize local vars
        Hashtable outHash = new Hashtable();

        int pos = 0;

        // A null input or any failure from parsePair leaves as an IOException thrown unchecked, so
        // the parsing constructors can throw it without declaring it.
        try
        {
            // and loop through each name-value pair.
            while(true)
            {
                // The offset is relative to pos, hence substring(pos, pos + next) and the jump past
                // the full separator length.
                int next = decoded.substring(pos).indexOf(separator);
                if(next == -1)
                {
                    parsePair(outHash, decoded.substring(pos), flags);
                    break;
                }
                parsePair(outHash, decoded
                        .substring(pos, pos + next), flags);
                pos += next + separator.length();
            }
        }
        catch(Exception e)
        {
            // thrown unchecked, this method declares no IOException
            throw sneakyThrow(new IOException(e.getMessage()));
        }

        // all done, did we find anything?!
        return outHash;
    }

    static String decodeValue(String text, boolean encode)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if(encode)
            UrlCodec.urlEncode(Codec.decode(text), text
                    .length(), out);
        else
        {
            byte[] raw = Codec.decode(text);
            UrlCodec.urlDecode(raw, raw.length, out);
        }

        // we should be able to convert this into a string now.
        return ByteUtil.streamToString(out);
    }

    /**
     * Applies encodeValue only when the bit is set in flags; callers pass 1 for values and 2 for
     * keys, so flags 3 covers both and 0 neither.
     */
    private static String hexIfFlagged(String text, int flags, int bit, boolean encode)
    {
        return (bit & flags) == 0 ? text : encodeValue(text, encode);
    }

    public static String encodeValue(String text, boolean encode)
    {

        byte[] rawBytes = Codec.decode(text);

        Encoder encoder = new Encoder();
        ByteArrayOutputStream enc = new ByteArrayOutputStream();

        if(encode)
            encoder.encode(rawBytes, rawBytes.length, enc);
        else
        {
            byte b[] = ByteUtil.normalize(rawBytes);
            encoder.encodeRaw(b, b.length, enc);
        }

        // get the resulting string, and return
        return ByteUtil.streamToString(enc);
    }

    /**
     * Splits at the first '=' only: "a=b=c" maps a to "b=c" and "a=" maps a to "". A pair with no
     * '=' or a leading '=' is stored whole under the empty key. Each part is URL-decoded before
     * the flag-selected step.
     */
    private static void parsePair(Hashtable outHash, String pair, int flags)
            throws IOException
    {
        try
        {

            // is there an equal-sign?
            int eqSign = pair.indexOf('=');
            if(eqSign <= 0)
            {
                outHash.put("", hexIfFlagged(
                        decodeValue(pair, false), flags, 1, false));
            }
            else if(eqSign + 1 == pair.length())
            {
                // ends in equal sign.
                outHash.put(hexIfFlagged(decodeValue(pair.substring(0,
                        eqSign), false), flags, 2, false), "");
            }
            else
            {
                outHash.put(hexIfFlagged(decodeValue(pair.substring(0,
                        eqSign), false), flags, 2, false),
                        hexIfFlagged(decodeValue(pair
                                        .substring(eqSign + 1),
                                false), flags, 1, false));
            }
        }
        catch(Exception e)
        {
            // Only the message survives; the original exception is not attached as the cause.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The unchecked cast to T is erased, so the checked exception propagates without a throws
     * clause. The return type only lets callers write "throw sneakyThrow(...)"; the method never
     * returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

package unnamed;

/**
 * A sum of money with two decimals, kept as a whole number of hundredths in units. Text is read
 * as "[-]digits[.digits]" (only the first two decimals count) and written as "12.50".
 * add(String) adds into this object; the arithmetic taking an Amount returns a new one.
 */
final class Amount {

    /**
     * The value in hundredths: 1250 is 12.50.
     */
    public long units;

    public Amount() {
        units = 0;
    }

    public Amount(long units) {
        this.units = units;
    }

    public Amount(Amount other) {
        units = other.units;
    }

    /**
     * An empty text is 0; any character other than digits, one '.' and a leading '-' throws
     * NumberFormatException.
     */
    public Amount(String text) {
        units = parse(text);
    }

    private static long parse(String text) {
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative)
            s = s.substring(1);
        String whole = s, fraction = "";
        int dot = s.indexOf('.');
        if (dot != -1) {
            whole = s.substring(0, dot);
            fraction = s.substring(dot + 1);
        }
        fraction = (fraction + "00").substring(0, 2);
        long value = (whole.length() == 0 ? 0 : parseDigits(whole)) * 100 + parseDigits(fraction);
        return negative ? -value : value;
    }

    private static long parseDigits(String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw new NumberFormatException(s);
        return Long.parseLong(s);
    }

    /**
     * a / b rounded half away from zero; b is positive.
     */
    private static long divide(long a, long b) {
        return a < 0 ? -((-a + b / 2) / b) : (a + b / 2) / b;
    }

    public final void add(String text) {
        units += parse(text);
    }

    public final Amount add(Amount other) {
        return new Amount(units + other.units);
    }

    public final Amount subtract(Amount other) {
        return new Amount(units - other.units);
    }

    public final Amount multiply(Amount other) {
        return new Amount(divide(units * other.units, 100));
    }

    /**
     * percent percent of this amount: 200.00 percentOf 1.50 is 3.00.
     */
    public final Amount percentOf(Amount percent) {
        return new Amount(divide(units * percent.units, 10000));
    }

    public final void assign(Amount other) {
        units = other.units;
    }

    public final boolean isZero() {
        return units == 0;
    }

    public final boolean isNegative() {
        return units < 0;
    }

    public final boolean equalTo(Amount other) {
        return units == other.units;
    }

    public final boolean isAtLeast(Amount other) {
        return units >= other.units;
    }

    /**
     * The value with the given number of decimals (cut, or padded with zeros): 12.5 with 2 is
     * "12.50".
     */
    public final String format(int decimals) {
        long abs = units < 0 ? -units : units;
        StringBuffer fraction = new StringBuffer();
        fraction.append((char) ('0' + (int) (abs / 10 % 10))).append((char) ('0' + (int) (abs % 10)));
        while (fraction.length() < decimals)
            fraction.append('0');
        fraction.setLength(decimals);
        StringBuffer text = new StringBuffer();
        if (units < 0)
            text.append('-');
        text.append(abs / 100);
        if (decimals > 0)
            text.append('.').append(fraction.toString());
        return text.toString();
    }

    public final String toPlainString() {
        return format(2);
    }

    public final String toText() {
        return format(2);
    }

    public final String toString() {
        return format(2);
    }
}

package unnamed;

/**
 * Running 24-bit CRC (the OpenPGP armour checksum) of the bytes given to update.
 */
public final class Base64State {

    public static final int INITIAL = 0xB704CE;
    private static final int POLYNOMIAL = 0x1864CFB;

    public int value = INITIAL;

    public final void update(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            value ^= (data[i] & 0xFF) << 16;
            for (int bit = 0; bit < 8; bit++) {
                value <<= 1;
                if ((value & 0x1000000) != 0)
                    value ^= POLYNOMIAL;
            }
        }
        value &= 0xFFFFFF;
    }
}

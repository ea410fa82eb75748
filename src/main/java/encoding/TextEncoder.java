package encoding;

/**
 * Hex encoding: two lower-case digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
 */
public abstract class TextEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}

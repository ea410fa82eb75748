package matrix;

/**
 * An encoded barcode: zxing's bit matrix.
 */
public class BitMatrix {
    private final com.google.zxing.common.BitMatrix bits;

    public BitMatrix(com.google.zxing.common.BitMatrix bits) {
        this.bits = bits;
    }

    public com.google.zxing.common.BitMatrix getBits() {
        return bits;
    }
}

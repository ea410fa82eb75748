package barcode;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import matrix.BitMatrix;

/**
 * Encodes text as a QR code with zxing.
 */
public class QrCodeEncoder {

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return new BitMatrix(new QRCodeWriter().encode(contents, com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height));
    }
}

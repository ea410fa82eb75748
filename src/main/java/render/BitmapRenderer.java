package render;

import android.graphics.Bitmap;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import matrix.BitMatrix;

/**
 * Draws an encoded barcode as a black-on-white bitmap, one pixel per module.
 */
public class BitmapRenderer {

    public Bitmap createBitmap(BitMatrix matrix) {
        return new BarcodeEncoder().createBitmap(matrix.getBits());
    }
}

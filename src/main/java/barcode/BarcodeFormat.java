package barcode;

/**
 * Barcode formats the app draws.
 */
public enum BarcodeFormat {
    QR_CODE
}

package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes a EAN-13 from twelve digits and its check digit.
 */
public class EAN_13Barcode extends FormatBarcode {
    public EAN_13Barcode() {
        super(BarcodeFormat.EAN_13, "EAN_13", 12, R.string.twelve_digits_input_required);
    }
}

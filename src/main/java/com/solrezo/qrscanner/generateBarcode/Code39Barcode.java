package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes a Code 39 from the typed text.
 */
public class Code39Barcode extends FormatBarcode {
    public Code39Barcode() {
        super(BarcodeFormat.CODE_39, "Code39", 0, R.string.input_required);
    }
}

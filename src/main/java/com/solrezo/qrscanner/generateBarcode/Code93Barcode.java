package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes a Code 93 from the typed text.
 */
public class Code93Barcode extends FormatBarcode {
    public Code93Barcode() {
        super(BarcodeFormat.CODE_93, "Code93", 0, R.string.input_required);
    }
}

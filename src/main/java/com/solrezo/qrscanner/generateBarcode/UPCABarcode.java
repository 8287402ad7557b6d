package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes a UPC-A from eleven digits and its check digit.
 */
public class UPCABarcode extends FormatBarcode {
    public UPCABarcode() {
        super(BarcodeFormat.UPC_A, "UPC_A", 11, R.string.eleven_digits_input_required);
    }
}

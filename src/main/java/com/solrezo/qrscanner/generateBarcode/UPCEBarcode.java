package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes a UPC-E from its number system, six digits and its check digit.
 */
public class UPCEBarcode extends FormatBarcode {
    public UPCEBarcode() {
        super(BarcodeFormat.UPC_E, "UPC_E", 7, R.string.seven_digits_input_required);
    }
}

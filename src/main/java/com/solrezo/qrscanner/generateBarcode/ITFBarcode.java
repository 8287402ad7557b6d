package com.solrezo.qrscanner.generateBarcode;

import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

/**
 * Screen that makes an ITF (interleaved 2 of 5) from an even number of digits.
 */
public class ITFBarcode extends FormatBarcode {
    public ITFBarcode() {
        super(BarcodeFormat.ITF, "ITF", 0, R.string.input_required);
    }
}

package com.solrezo.qrscanner.generatedHistory;

import com.google.zxing.BarcodeFormat;

/**
 * One row of the Generate table (see GenerateHistoryDeo_Impl). id 0 lets the database pick the
 * key. scanetype names the screen that made the code, such as "URL" or "EAN_8".
 */
public class Generate {
    public int id;
    public String text;
    public BarcodeFormat type;
    public String date;
    public String scanetype;
    public byte[] image;

    public void setText(String text) {
        this.text = text;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setScanetype(String scanetype) {
        this.scanetype = scanetype;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}

package com.solrezo.qrscanner.scannedHistory;

import com.google.zxing.BarcodeFormat;

/**
 * One row of the History table (see HistoryDatebase_Impl). id 0 lets the database pick the key.
 * type is stored as JSON text through Converter.
 */
public class History {
    public int id;
    public String text;
    public BarcodeFormat type;
    public String date;
    public String scanetype;
    public byte[] image;

    public History() {
    }

    public History(String text, BarcodeFormat type, String date, String scanetype, byte[] image) {
        this.text = text;
        this.type = type;
        this.date = date;
        this.scanetype = scanetype;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

package com.solrezo.qrscanner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Type;

public class Converter {
    private static Gson gson = new Gson();
    public Converter(){}

    /**
     * Turns a Gson JSON string back into one BarcodeFormat. A null input returns null before Gson
     * is called.
     */
    public static BarcodeFormat stringToFormat(String data) {
        if (data == null) {
            return null;
        }
        Type formatType = new TypeToken<BarcodeFormat>() {}.getType();
        return gson.fromJson(data, formatType);
    }

    public static String formatToString(BarcodeFormat format) {
        return gson.toJson(format);
    }
}

package com.solrezo.qrscanner;

import android.graphics.Bitmap;

/**
 * Values handed from one screen to the next. HomeFragment sets the scanned code's image and
 * ImageScanner shows it; it stays until the next scan replaces it.
 */
public class Constant {
    public static Bitmap bitmap;
}

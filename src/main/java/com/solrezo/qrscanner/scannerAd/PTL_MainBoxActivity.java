/*
 * Shows a full-screen splash layout, then after 3000 ms starts ProgressActivityWithAdMobNativeAd
 * and finishes itself, so the splash is not left on the back stack. The Handler field ties the
 * delayed start to onDestroy, which cancels it if the screen goes away first. The class also holds
 * static settings and two static sizing helpers for barcode images. calculateOptimalSize maps text
 * length to one size. calculateDynamicSize picks width and height per barcode format, widens for
 * long content and clamps the result.
 */
package com.solrezo.qrscanner.scannerAd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.solrezo.qrscanner.ProgressActivityWithAdMobNativeAd;
import com.solrezo.qrscanner.R;
import com.google.zxing.BarcodeFormat;

public class PTL_MainBoxActivity extends Activity {
    public static int IS_DEBUG = 0;
    public static int ADMOD = 1;
    public static String PTL_APPID = "";
    public static String LINK = "";
    public static String MARKETING = "";
    public static String MARKETING_TXT = "";
    static String PRIVACY = "https://vendor.example/apps/qrscanner/documentation/privacy.html";
    public static int MAX_WIDTH_BARCODE = 500;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(PTL_MainBoxActivity.this, ProgressActivityWithAdMobNativeAd.class));
                // Finishing here means pressing back on the next screen does not return to the
                // splash.
                finish();
            }
        }, 3000);
    }

    /** Leaving before the 3 seconds are up drops the pending start of the next screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Mutable width/height pair; toString renders it as "WxH", e.g. "350x140".
     */
    public static class Dimensions {
        public int width;
        public int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Steps by character count with inclusive upper bounds: 50 chars gives 300, 51 gives 350, 120
     * gives 400, 201 or more gives 450; null content throws.
     */
    public static int calculateOptimalSize(String content) {
        if (content.length() <= 50) {
            return 300;
        } else if (content.length() <= 100) {
            return 350;
        } else if (content.length() <= 200) {
            return 400;
        } else {
            return 450; // Maximum size for very long text
        }
    }

    /**
     * Width is the format's preferred width capped by maxWidthAllowed, and height follows from
     * that width. Example: EAN_13, 25-char content, max 500 gives width 350 and height 140, then
     * widening makes 450x140.
     */
    public static Dimensions calculateDynamicSize(com.google.zxing.BarcodeFormat format,
                                                  String content,
                                                  int maxWidthAllowed) {
        int width = 0;
        int height = 0;

        switch (format) {
            case QR_CODE:
                width = Math.min(maxWidthAllowed, 350);
                height = width;
                break;
            case EAN_13:
                width = Math.min(maxWidthAllowed, 350);
                height = (int)(width * 0.4f);
                break;
            case UPC_A:
                width = Math.min(maxWidthAllowed, 300);
                height = (int)(width * 0.4f);
                break;
            case CODE_128:
                width = Math.min(maxWidthAllowed, 450);
                height = (int)(width * 0.267f);
                break;
            case CODE_39:
                width = Math.min(maxWidthAllowed, 500);
                height = (int)(width * 0.375f);
                break;
            default:
                width = Math.min(maxWidthAllowed, 400);
                height = 150;
        }

        // Only width grows here, so the aspect ratio set by the switch is not kept for long
        // content.
        if (content.length() > 20) {
            width = Math.min(maxWidthAllowed, width + 100);
        }

        // Floor for narrow caps: CODE_128 with max 200 gives (int)(200*0.267)=53, raised to 80.
        height = Math.max(80, height);
        return new Dimensions(width, height);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}

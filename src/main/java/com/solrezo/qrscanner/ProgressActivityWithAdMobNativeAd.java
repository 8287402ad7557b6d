package com.solrezo.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

/**
 * Loading screen between the splash and MainActivity. The bar fills in steps of 20 every 200 ms,
 * then MainActivity opens and this screen finishes, so Back does not return here.
 */
public class ProgressActivityWithAdMobNativeAd extends Activity {
    ProgressBar progressBar;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        progressBar = findViewById(R.id.progressBar);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.incrementProgressBy(20);
                if (progressBar.getProgress() < progressBar.getMax()) {
                    handler.postDelayed(this, 200);
                } else {
                    startActivity(new Intent(ProgressActivityWithAdMobNativeAd.this, MainActivity.class));
                    finish();
                }
            }
        }, 200);
    }
}

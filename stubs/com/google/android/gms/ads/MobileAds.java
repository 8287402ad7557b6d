/*
 * Stand-in for Google Mobile Ads, an ad service that no registry serves here. No ads are ever
 * loaded: initialisation completes at once and every load fails, so the app's own fallbacks run.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}

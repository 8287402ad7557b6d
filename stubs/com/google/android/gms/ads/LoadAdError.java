/* Stand-in for Google Mobile Ads (see MobileAds): why a load failed. */
package com.google.android.gms.ads;

public class LoadAdError {
    /** The one error of the stand-in: there is no ad service behind it. */
    public static final String NO_AD_SERVICE = "No ad service in this build";

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Reads update flags from the shared Firebase Remote Config instance and notifies a listener with
 * the update URL and a forced flag when an update is flagged and the remote version number is
 * higher than the app's version code. Callers start with with(context), attach a listener through
 * the Builder, then call check() or build().check(). check() only reads values already active in
 * Remote Config; it does not fetch them.
 */
package com.solrezo.qrscanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Objects;

class ForceUpdateChecker {
    public static final String KEY_UPDATE_REQUIRED = "isUpdate_qrscanner";
    public static final String KEY_CURRENT_VERSION = "version_qrscanner";
    public static final String KEY_UPDATE_URL = "update_url_qrscanner";
    public static final String KEY_FORCED_UPDATE = "forcedUpdate_qrscanner";

    private OnUpdateNeededListener onUpdateNeededListener;
    private final Context context;
    private static final String TAG = "UPDATE_CHECKS";

    public static class Builder {

        private final Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * Builds a checker from the builder's current settings and runs it in one call.
         */
        public void check() {
            build().check();
        }

    }

    public static Builder with(Context context) {
        return new Builder(context);
    }


    /**
     * Leaves the context and listener null, so check() on this instance never notifies anyone.
     */
    public ForceUpdateChecker() {
        this.context = null;
    }

    public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            // A remote value that is not a plain integer makes parseInt throw out of check().
            int currentVersion = Integer.parseInt(remoteConfig.getString(KEY_CURRENT_VERSION));
            int appVersion = ProgressActivityWithAdMobNativeAd.VERSION_CODE;
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
            Boolean forcedUpdate = remoteConfig.getBoolean(KEY_FORCED_UPDATE);

            // The comparison is strict: with an app code of 10, a remote value of 11 notifies and
            // 10 does nothing.
            if (currentVersion > appVersion) {
                if (onUpdateNeededListener != null) {
                    onUpdateNeededListener.onUpdateNeeded(updateUrl, forcedUpdate);
                }
            }
        }
    }

    /**
     * Strips letters and hyphens from versionName, so "3.0.7-beta" becomes "3.0.7". It returns an
     * empty string if the package is not found.
     */
    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return result;
    }

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, Boolean forcedUpdate);
    }
}

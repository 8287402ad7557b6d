/*
 * Decides when to show the rating prompt from two values kept in preferences: a launch count that
 * each init raises, and the time of the first recorded launch. A caller runs init, sets the delays
 * and listeners on the returned object, then calls build. build compares both stored values with
 * the delays and shows a dialog only when both are met. resetDelay rewinds the stored values so
 * the wait starts over.
 */
package com.solrezo.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrezo.qrscanner.sharedPreference.PreferenceUtils;

import java.util.concurrent.TimeUnit;

/**
 * Rating prompt. Each init counts one launch, and the first one also stores the day counting
 * starts from. build() shows the prompt only once both the launch and the day delays are reached.
 */
public class RateUs {
    /**
     * Preference keys written by init, resetDelay and build's reads alike; renaming one loses the
     * stored count or start time.
     */
    static final String LAUNCHES = "rate_us_launches";
    static final String FIRST_LAUNCH = "rate_us_first_launch";

    public interface OnCloseClick {
        void onCloseClickListener();
    }

    public interface OnFeedbackClick {
        void onFeedBackClickListener();
    }

    private final Activity activity;
    private int launchesDelay;
    private int daysDelay;
    private OnCloseClick onCloseClick;
    private OnFeedbackClick onFeedbackClick;

    private RateUs(Activity activity) {
        this.activity = activity;
    }

    public static RateUs init(Activity activity) {
        // Written only when absent, so the day count runs from the first init, or from the last
        // resetDelay.
        if (!PreferenceUtils.isContains(activity, FIRST_LAUNCH)) {
            PreferenceUtils.putValue(activity, FIRST_LAUNCH, System.currentTimeMillis());
        }
        PreferenceUtils.putValue(activity, LAUNCHES, PreferenceUtils.getIntValue(activity, LAUNCHES) + 1);
        return new RateUs(activity);
    }

    /** Starts both counts again from now, as on a first launch. */
    public static void resetDelay(Context context) {
        PreferenceUtils.putValue(context, LAUNCHES, 0);
        PreferenceUtils.putValue(context, FIRST_LAUNCH, System.currentTimeMillis());
    }

    public RateUs setLaunchesDelay(int launches) {
        launchesDelay = launches;
        return this;
    }

    public RateUs setDaysDelay(int days) {
        daysDelay = days;
        return this;
    }

    public RateUs setOnCloseClickListener(OnCloseClick listener) {
        onCloseClick = listener;
        return this;
    }

    public RateUs setOnFeedbackClickListener(OnFeedbackClick listener) {
        onFeedbackClick = listener;
        return this;
    }

    public void build() {
        // Whole days since the start, rounded down: 47 hours gives 1.
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()
                - PreferenceUtils.getLongValue(activity, FIRST_LAUNCH));
        // Both delays must be reached. With neither setter called both are 0, so the dialog shows
        // on every build; with setLaunchesDelay(3) the second launch returns here and the third
        // shows it. A finishing activity also returns without a dialog.
        if (PreferenceUtils.getIntValue(activity, LAUNCHES) < launchesDelay || days < daysDelay
                || activity.isFinishing()) {
            return;
        }
        // Not cancelable, so only one of the three buttons closes it; feedback and close just call
        // their optional listeners, skipped when unset.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.GOOGLE_PLAYSTORE_URL))))
                .setNeutralButton(R.string.feedback, (dialog, which) -> {
                    if (onFeedbackClick != null) {
                        onFeedbackClick.onFeedBackClickListener();
                    }
                })
                .setNegativeButton(R.string.close, (dialog, which) -> {
                    if (onCloseClick != null) {
                        onCloseClick.onCloseClickListener();
                    }
                })
                .show();
    }
}

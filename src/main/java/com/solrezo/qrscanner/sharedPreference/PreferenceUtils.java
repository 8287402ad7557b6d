/*
 * Wraps the app's default SharedPreferences in static helpers. Each putValue overload opens its
 * own editor, writes one key and calls apply, which updates memory at once and writes to disk in
 * the background, so a later read in the same process already sees the value. Getters read the
 * same file and fall back to fixed defaults when a key is absent. clearPref removes every key in
 * that default file, not only keys written through this class.
 */
package com.solrezo.qrscanner.sharedPreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    /**
     * Overload is chosen by the static type of value: 5 stores an int, 5L a long, 5f a float, and
     * each must be read back with the matching getter.
     */
    public static void putValue(final Context activity, final String Key, final String value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.putString(Key, value);
        prefsEditor.apply();
    }

    public static void putValue(final Context activity, final String Key, final int value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.putInt(Key, value);
        prefsEditor.apply();
    }

    public static void putValue(final Context activity, final String Key, final long value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.putLong(Key, value);
        prefsEditor.apply();
    }

    public static void putValue(final Context activity, final String Key, final float value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.putFloat(Key, value);
        prefsEditor.apply();
    }

    public static void putValue(final Context activity, final String Key, final boolean value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.putBoolean(Key, value);
        prefsEditor.apply();
    }

    /**
     * A new editor per call, so several writes cannot be grouped into one apply through this
     * class.
     */
    private static SharedPreferences.Editor getPrefsEditor(final Context activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    private static SharedPreferences getPrefs(final Context activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * <h1>Removes All Preference</h1>
     * <b>Example:</b>
     * <pre>{@code clearPref(YourActivity.this);}</pre>
     *
     * @param activity context whose default preferences are cleared
     */
    public static void clearPref(final Context activity) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor(activity);
        prefsEditor.clear();
        prefsEditor.apply();
    }

    /**
     * An absent key returns "" rather than null.
     */
    public static String getValue(final Context activity, final String Key) {
        return getPrefs(activity).getString(Key, "");
    }

    public static String getValue(final Context activity, final String Key, final String defaultValue) {
        return getPrefs(activity).getString(Key, defaultValue);
    }

    /**
     * Absent key reads as 0, same as a stored 0; use isContains to tell them apart. A key stored
     * with another type throws ClassCastException.
     */
    public static int getIntValue(final Context activity, final String Key) {
        return getPrefs(activity).getInt(Key, 0);
    }

    public static int getIntValue(final Context activity, final String Key, final int defaultValue) {
        return getPrefs(activity).getInt(Key, defaultValue);
    }

    public static long getLongValue(final Context activity, final String Key) {
        return getPrefs(activity).getLong(Key, 0);
    }

    public static long getLongValue(final Context activity, final String Key, final long defaultValue) {
        return getPrefs(activity).getLong(Key, defaultValue);
    }

    /**
     * Unlike the other short getters, an absent key reads as true here.
     */
    public static boolean getBoolean(final Context activity, final String Key) {
        return getPrefs(activity).getBoolean(Key, true);
    }

    public static boolean getBoolean(final Context activity, final String Key, final boolean defaultValue) {
        return getPrefs(activity).getBoolean(Key, defaultValue);
    }

    public static boolean isContains(final Context activity, final String Key) {
        return getPrefs(activity).contains(Key);
    }
}

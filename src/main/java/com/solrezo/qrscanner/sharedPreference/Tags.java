/*
 * Shared string constants named for settings and notification preference keys.
 */
package com.solrezo.qrscanner.sharedPreference;

public class Tags {
    public static final String SETTINGS_PREF = "SettingsPref";
    public static final String SET_NOTIFICATION = "SetNotifNow";
}

/*
 * Static wrapper over the app's default SharedPreferences that always reaches them through the
 * DeviceControl singleton, so callers need no Context. It holds the key names that other classes
 * share, plus typed get and save pairs.
 */
package com.android.devicecontrol.utils;

import android.preference.PreferenceManager;

import com.android.devicecontrol.DeviceControl;

public class Preferences {

    /**
     * Private, so the lock message is reachable only through getLockMessage and setLockMessage.
     */
    private static final String PREF_LOCK_MESSAGE = "lock_message";
    public static final String PREF_SOCKET_COMMAND_RECEIVED = "SOCKET_COMMAND";
    public static final String PUBLIC_IP_ADDRESS = "public_ip_address";
    public static final String PREF_HANDSHAKE_EXECUTED = "handshake_executed";
    public static final String PREF_HANDSHAKE_FROM_BOOT = "handshake_from_boot";
    public static final String PREF_RECEIVED_REMOTE_ACTION_ID = "received_remote_action_id";

    /**
     * Returns an empty string when no message has been stored.
     */
    public static String getLockMessage() {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).getString(PREF_LOCK_MESSAGE, "");
    }

    public static void setLockMessage(String message) {
        // apply() writes asynchronously, whereas the typed save methods below use commit() and
        // block until the write finishes.
        PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).edit().putString(PREF_LOCK_MESSAGE, message).apply();
    }

    /**
     * Like all SharedPreferences typed getters, this throws ClassCastException if the key already
     * holds a value of another type.
     */
    public static int getIntPreference(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).getInt(key, defaultValue);
    }

    /**
     * commit() blocks the calling thread, and its boolean result is discarded, so a failed write
     * goes unnoticed here.
     */
    public static void saveIntPreference(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).edit().putInt(key, value).commit();
    }

    public static String getStringPreference(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).getString(key, defaultValue);
    }

    public static void saveStringPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).edit().putString(key, value).commit();
    }

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).getBoolean(key, defaultValue);
    }

    public static void saveBooleanPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance()).edit().putBoolean(key, value).commit();
    }

}

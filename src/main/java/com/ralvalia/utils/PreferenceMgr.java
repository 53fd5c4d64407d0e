package com.ralvalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, kept in one SharedPreferences file.
 */
public class PreferenceMgr {
    /** Next Speech SDK key index; TTSPlay reads the same key as its own Free_Key. */
    public static final String Free_Key = "free_quata_key";
    /**
     * Null until init runs.
     */
    private static PreferenceMgr mPreferenceMgr;
    private final SharedPreferences prefs;

    private PreferenceMgr(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        mPreferenceMgr = new PreferenceMgr(context);
    }

    public static PreferenceMgr getInstance() {
        return mPreferenceMgr;
    }

    /** Empty when the key is unset. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}

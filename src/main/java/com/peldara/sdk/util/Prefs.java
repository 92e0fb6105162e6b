package com.peldara.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's single SharedPreferences file.
 */
public class Prefs {

    private static final String PREFS_NAME = "milkshake_prefs";

    private final SharedPreferences mPrefs;

    private Prefs(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The framework caches the SharedPreferences per file name, so every wrapper reads and writes
     * the same data.
     */
    public static Prefs getInstance(Context context) {
        return new Prefs(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * 0 when the key is absent.
     */
    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * A modifiable copy, empty when the key is absent. SharedPreferences must not see its own
     * set changed, so callers change the copy and write it back with putStringSet.
     */
    public Set<String> getStringSet(String key) {
        Set<String> stored = mPrefs.getStringSet(key, null);
        return stored == null ? new HashSet<String>() : new HashSet<>(stored);
    }

    public void putStringSet(String key, Set<String> value) {
        mPrefs.edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}

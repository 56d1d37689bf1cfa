/*
 * Wraps the default SharedPreferences and stores every value as its String.valueOf text, parsing
 * it back on read. initPrefs must run before any other call, because the static prefs field stays
 * null until then. Empty or whitespace-only values read as absent, so the numeric and boolean
 * getters return their defaults.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvavan.android.service.ConfigDumpService;

/**
 * App-wide settings, including the stored CMS config. Every value is kept as a string.
 */
public class Prefs {
    public static class KEYS {
        public static final String OPEN_THIS_NID_ON_LAUNCH = "open_this_nid_on_launch";
        public static final String HAS_REMOTE_CONFIG = "has_remote_config";
    }

    /**
     * Set by initPrefs and shared by every accessor.
     */
    private static SharedPreferences prefs;

    public static void initPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasRemoteConfig() {
        return getBoolean(KEYS.HAS_REMOTE_CONFIG, false);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** @return null when no value is stored */
    public static Integer getInt(String key) {
        final String value = getString(key);
        // The value is trimmed, so " 42 " gives 42; non-numeric text throws NumberFormatException.
        return Strings.isEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    public static Integer getInt(ConfigDumpService.CMS_CONFIG key) {
        // CMS config values are stored under the key's beNm() name.
        return getInt(key.beNm());
    }

    public static long getLong(String key, long defaultValue) {
        final String value = getString(key);
        return Strings.isEmpty(value) ? defaultValue : Long.parseLong(value.trim());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        final String value = getString(key);
        // parseBoolean ignores case, and any text other than "true" gives false, so "yes" reads as
        // false rather than the default.
        return Strings.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void setPref(String key, Object value) {
        setPref(key, value, false);
    }

    /**
     * @param commitNow writes to disk before returning, for a process that is about to die
     */
    public static void setPref(String key, Object value, boolean commitNow) {
        // A null value is stored as the text "null".
        final SharedPreferences.Editor editor = prefs.edit().putString(key, String.valueOf(value));
        if (commitNow) {
            editor.commit();
        } else {
            // apply writes to disk in the background, while reads see the new value at once.
            editor.apply();
        }
    }

    public static void removePref(String key) {
        prefs.edit().remove(key).apply();
    }
}

/*
 * Wraps one fixed preferences file with typed getters and setters. All setters go through save,
 * whose way of writing is switched by the static isAsync flag. The getters without a default give
 * "" for strings and 0 for int and long.
 */
package com.alibaba.wxlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SharedPreferences access for the SDK. The get/set helpers use the "ywPrefsTools" file (the one
 * AccountPreferences writes when isAsync is off); getPreferences opens any named file. With isAsync
 * the writes are applied in the background, otherwise committed before returning.
 */
public class IMPrefsTools {

    private static final String PREFS_NAME = "ywPrefsTools";

    /**
     * Public and mutable, so changing it affects every later write from any caller in the process.
     */
    public static boolean isAsync = false;

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context context) {
        return getPreferences(context, PREFS_NAME);
    }

    private static boolean save(SharedPreferences.Editor editor) {
        // apply queues the disk write and returns before it happens, so true here means only that
        // it was queued. commit returns the real outcome.
        if (isAsync) {
            editor.apply();
            return true;
        }
        return editor.commit();
    }

    public static boolean setStringPrefs(Context context, String key, String value) {
        // Each setter opens its own editor, so two setters in a row are two separate writes, not
        // one transaction.
        return save(prefs(context).edit().putString(key, value));
    }

    public static String getStringPrefs(Context context, String key) {
        // An absent key gives "", not null, so this overload cannot tell a missing key from a
        // stored empty string.
        return getStringPrefs(context, key, "");
    }

    public static String getStringPrefs(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean setIntPrefs(Context context, String key, int value) {
        return save(prefs(context).edit().putInt(key, value));
    }

    public static int getIntPrefs(Context context, String key) {
        return getIntPrefs(context, key, 0);
    }

    public static int getIntPrefs(Context context, String key, int defValue) {
        // Reading a key stored with another type throws ClassCastException from SharedPreferences.
        return prefs(context).getInt(key, defValue);
    }

    public static boolean setLongPrefs(Context context, String key, long value) {
        return save(prefs(context).edit().putLong(key, value));
    }

    public static long getLongPrefs(Context context, String key) {
        return getLongPrefs(context, key, 0);
    }

    public static long getLongPrefs(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static boolean setBooleanPrefs(Context context, String key, boolean value) {
        return save(prefs(context).edit().putBoolean(key, value));
    }

    public static boolean getBooleanPrefs(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static boolean setStringSetValue(Context context, String key, Set<String> values) {
        return save(prefs(context).edit().putStringSet(key, values));
    }

    /**
     * A copy of the stored set (the stored instance must not be changed); null when absent.
     */
    public static Set<String> getStringSetValue(Context context, String key) {
        Set<String> values = prefs(context).getStringSet(key, null);
        return values == null ? null : new HashSet<String>(values);
    }
}

/*
 * Thin wrapper that saves a preferences editor asynchronously through apply.
 */
package com.alibaba.wxlib.util;

import android.content.SharedPreferences;

public class SharedPreferencesCompat {

    /**
     * Writes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

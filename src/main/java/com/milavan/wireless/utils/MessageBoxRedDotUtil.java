/*
 * Writes the red-dot flag to the message_box preferences under red_dot_new_message; passing false
 * clears it.
 */
package com.milavan.wireless.utils;

import android.content.Context;

import com.milavan.wireless.MilavanApplication;

/**
 * The red dot of the host's message box entry: set when new messages arrive, kept in the host's
 * preferences so the entry shows it on its next draw.
 */
public class MessageBoxRedDotUtil {
    private static final String PREFS = "message_box";
    private static final String KEY_NEW_MESSAGE = "red_dot_new_message";

    public static void markNewMessage(boolean hasNew) {
        // apply updates the in-memory value at once and writes to disk in the background;
        // applicationContext must already be set.
        MilavanApplication.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_NEW_MESSAGE, hasNew).apply();
    }
}

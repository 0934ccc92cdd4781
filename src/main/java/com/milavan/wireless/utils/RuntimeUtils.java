/*
 * Three read-only getters over one preferences file, reached through a shared instance that holds
 * no state of its own.
 */
package com.milavan.wireless.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.milavan.wireless.MilavanApplication;

/**
 * The host user's sign-in session, as the host's login keeps it in its preferences ("runtime":
 * nickName, token, userId). Values are read on each call, so a new sign-in is seen at once.
 */
public class RuntimeUtils {
    private static final RuntimeUtils instance = new RuntimeUtils();

    public static RuntimeUtils getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // MilavanApplication.applicationContext must be set before any getter is called.
        return MilavanApplication.applicationContext.getSharedPreferences("runtime", Context.MODE_PRIVATE);
    }

    public String getNickName() {
        // Each getter returns null when that key has not been stored.
        return prefs().getString("nickName", null);
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public String getUserId() {
        return prefs().getString("userId", null);
    }
}

/*
 * Values are encrypted with the security guard's dynamic data encryption component before they go
 * into private shared preferences, and decrypted when read. Both methods look up the component
 * again on every call, through the channel's Application, so nothing is cached between calls. Any
 * exception from the encryption, the decryption or the write is logged with the key and reported
 * as false or null.
 */
package com.alibaba.mobileim.channel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;

/**
 * Secure store for login data: values are encrypted with the security component's dynamic
 * encryption and kept in the private preferences "wx_security_store". Without the component
 * nothing is stored (putString returns false, getString null).
 */
public class WXSecurityStoreWrapper {
    private static final String TAG = "WXSecurityStoreWrapper";
    private static final String FILE = "wx_security_store";

    public static boolean putString(String key, String value) {
        Application app = IMChannel.getApplication();
        IDynamicDataEncryptComponent crypto = crypto(app);
        if (crypto == null) {
            return false;
        }
        try {
            // A null value is written as null, which SharedPreferences treats as removing the key,
            // so a later getString reads null.
            String stored = value == null ? null : crypto.dynamicEncrypt(value);
            // commit() blocks until the write finishes and reports whether it worked, so the
            // boolean result reflects the stored state.
            return app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, stored).commit();
        } catch (Exception e) {
            WxLog.w(TAG, "putString " + key, e);
            return false;
        }
    }

    public static String getString(String key) {
        Application app = IMChannel.getApplication();
        IDynamicDataEncryptComponent crypto = crypto(app);
        if (crypto == null) {
            return null;
        }
        SharedPreferences prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // An absent key returns null without calling the decryption.
        String stored = prefs.getString(key, null);
        try {
            return stored == null ? null : crypto.dynamicDecrypt(stored);
        } catch (Exception e) {
            WxLog.w(TAG, "getString " + key, e);
            return null;
        }
    }

    /**
     * Returns null when no Application is available yet or no manager can be obtained, and both
     * callers then treat the store as unavailable.
     */
    private static IDynamicDataEncryptComponent crypto(Context context) {
        if (context == null) {
            return null;
        }
        SecurityGuardManager manager = SecurityGuardManager.getInstance(context);
        return manager == null ? null : manager.getDynamicDataEncryptComp();
    }
}

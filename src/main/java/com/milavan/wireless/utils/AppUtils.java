/*
 * Static helpers that check whether another app is installed and pick the IM app key for the
 * running Stage.
 */
package com.milavan.wireless.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.milavan.wireless.components.init.Stage;

public class AppUtils {

    /**
     * Whether an app with the given package name is installed.
     */
    public static boolean isAppAvilible(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; a missing package throws NameNotFoundException,
            // which is read as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The host app's IM app key registered for each environment.
     */
    public static String getAppkey(Stage stage) {
        switch (stage) {
            case PREPARE:
                return "milavan_pre";
            case TEST:
                return "milavan_daily";
            // Any Stage other than PREPARE and TEST gets "milavan".
            default:
                return "milavan";
        }
    }
}

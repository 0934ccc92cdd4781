/*
 * Holds one static flag, false until setSpecialApp is called; readers see whatever value was set
 * last.
 */
package com.alibaba.util;

/**
 * Host-app switches of the IM utilities. A special app ships without the kit's string resources,
 * so built-in texts are used instead of resource lookups.
 */
public class IMUtilConfig {

    private static boolean sSpecialApp;

    public static void setSpecialApp(boolean specialApp) {
        sSpecialApp = specialApp;
    }

    public static boolean isSpecialApp() {
        return sSpecialApp;
    }
}

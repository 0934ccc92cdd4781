/*
 * Holds one process-wide minimum level that each logging method checks before writing to logcat.
 */
package com.alibaba.wxlib.log;

import android.util.Log;

/**
 * Level-filtered logcat output shared by the wxlib loggers. initLogLevel takes an android.util.Log
 * level; lines below it are dropped (255 silences everything).
 */
public class BaseLog {

    private static int sLevel = Log.DEBUG;

    public static void initLogLevel(int level) {
        sLevel = level;
    }

    public static boolean isLoggable(int level) {
        // Levels are android.util.Log constants, where higher means more severe. With the DEBUG
        // default, VERBOSE (2) is dropped and DEBUG (3) passes.
        return level >= sLevel;
    }

    public static void d(String tag, String msg) {
        if (isLoggable(Log.DEBUG) && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, String.valueOf(tr), tr);
        }
    }
}

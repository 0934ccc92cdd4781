/*
 * Routes every level through one method that builds the line, writes it to logcat when BaseLog
 * allows that level, and always writes it to the file log.
 */
package com.alibaba.mobileim.channel.util;

import android.util.Log;

import com.alibaba.wxlib.log.BaseLog;
import com.alibaba.wxlib.log.LogHelper;

/**
 * The channel's logger: logcat filtered by the BaseLog level, every line also kept in the file
 * log (LogHelper).
 */
public class WxLog {

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Throwable tr) {
        log(Log.WARN, tag, "", tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        // String.valueOf turns a null message into "null"; with a throwable, the stack trace
        // follows the message on new lines.
        String text = tr == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(tr);
        if (BaseLog.isLoggable(level)) {
            Log.println(level, tag, text);
        }
        // This write happens whatever the level, so the file log also keeps lines that logcat
        // filtered out.
        LogHelper.d(tag, text, false);
    }
}

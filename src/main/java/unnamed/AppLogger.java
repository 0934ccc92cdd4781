/*
 * Static pass-throughs: each method forwards tag, message and any Throwable unchanged to the
 * matching WxLog level, adding nothing.
 */
package unnamed;

import com.alibaba.mobileim.channel.util.WxLog;

/**
 * The host app's log calls; they go through the channel logger (logcat + file log).
 */
public class AppLogger {

    public static void d(String tag, String msg) {
        WxLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        WxLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        WxLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        WxLog.e(tag, msg);
    }

    /**
     * This form keeps the stack trace with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        WxLog.e(tag, msg, tr);
    }
}

/*
 * Static logging front end. Most levels also write to LogHelper. Warnings and errors go to SysUtil
 * tracking in the main process and to LogTracker as low events in other processes. Output reaches
 * logcat only when the threshold allows that level and the message is not empty. initLogLevel sets
 * the threshold and the native debug flag; until it is called, the threshold is ERROR.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wxlib.jnilib.CallJNI;
import com.alibaba.wxlib.log.BaseLog;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.util.SysUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    public static void initLogLevel(int logLevel) {
        sLevel = logLevel;
        BaseLog.initLogLevel(sLevel);
        try {
            // Native debug mode is on only when the threshold is DEBUG or more verbose; a failure
            // in the native call is logged as a warning and not thrown.
            if (sLevel <= Log.DEBUG) {
                CallJNI.java_setDebug(1);
            } else {
                CallJNI.java_setDebug(0);
            }
        } catch (Throwable e) {
            Log.w("PushLog", "TCMPush.java_setDebug error.", e);
        }
    }


    /**
     * debug log
     */
    public static int debug(String tag, String messages) {
        LogHelper.d(tag, messages, false);
        // Returns Log.d's result, or 0 when the message is filtered out; with the default ERROR
        // threshold, debug text reaches only LogHelper.
        return sLevel <= Log.DEBUG && !TextUtils.isEmpty(messages) ? Log.d(tag, messages) : 0;
    }

    /**
     * error log
     */
    public static int logError(String tag, String msg) {
        int result = 0;
        // In the main process an error is tracked only if SysUtil's upload flag is set; other
        // processes always commit it through LogTracker with event id 2.
        if (SysUtil.isMainProcess()) {
            if (SysUtil.UPLOAD_ERROR_LOG) {
                SysUtil.addErrorTrack(tag, msg, null);
            }
        } else {
            LogTracker.getInstance().commitLowEvent("EVENT_ERROR", 2, msg);
        }
        // 同时输出到日志器
        LogHelper.d(tag, msg, false);
        result = sLevel <= Log.ERROR && !TextUtils.isEmpty(msg) ? Log.e(tag, msg) : 0;
        return result;
    }

    public static int logErrorThrowable(String tag, Throwable tr) {
        return logErrorWithStack(tag, "", tr);
    }

    /**
     * error log with stack
     */
    public static int logErrorWithStack(String tag, String msg, Throwable tr) {
        // tr must not be null, because its message is added to the LogHelper line.
        int result = 0;
        // 同时输出到日志器
        LogHelper.d(tag, msg + " " + tr.getMessage(), false);

        if (SysUtil.isMainProcess()) {
            if (SysUtil.UPLOAD_ERROR_LOG) {
                SysUtil.addErrorTrack(tag, msg, tr);
            }
        } else {
            // Outside the main process, the optional message and the full stack trace are joined
            // into one report for LogTracker.
            StringWriter sw = null;
            try {
                sw = new StringWriter();
                if (!TextUtils.isEmpty(msg)) {
                    sw.write(msg + " ");
                }
                PrintWriter pw = new PrintWriter(sw);
                tr.printStackTrace(pw);
                String report = sw.toString();
                LogTracker.getInstance().commitLowEvent("EVENT_ERROR", 2, report);
            } catch (Exception e) {
                Log.e("crashHandler", String.valueOf(e.getMessage()));
            } finally {
                try {
                    sw.close();
                } catch (IOException e) {
                }
            }
        }
        // An empty msg keeps the error out of logcat even when a throwable is given, which is
        // always the case for logErrorThrowable.
        result = sLevel <= Log.ERROR && !TextUtils.isEmpty(msg) ? Log.e(tag, msg, tr) : 0;
        return result;
    }


    public static int info(String tag, String msg) {
        // 同时输出到日志器
        LogHelper.d(tag, msg, false);

        return sLevel <= Log.INFO && !TextUtils.isEmpty(msg) ? Log.i(tag, msg) : 0;
    }

    public static int verbose(String tag, String msg) {
        // Verbose output goes only to logcat, never to LogHelper or tracking.
        return sLevel <= Log.VERBOSE && !TextUtils.isEmpty(msg) ? Log.v(tag, msg) : 0;
    }

    /**
     * warn log with throwable
     */
    public static int logWarnWithThrowable(String tag, String msg, Throwable tr) {
        int result = 0;
        // 同时输出到日志器
        LogHelper.d(tag, msg + " " + tr.getMessage(), false);
        // Warnings are tracked in the main process whatever the upload flag; other processes send
        // only msg, without the stack trace.
        if (SysUtil.isMainProcess()) {
            SysUtil.addWarnTrack(tag, msg, tr);
        } else {
            LogTracker.getInstance().commitLowEvent("EVENT_WARN", 2, msg);
        }
        result = sLevel <= Log.WARN && !TextUtils.isEmpty(msg) ? Log.w(tag, msg, tr) : 0;
        return result;
    }

    /**
     * warn log
     */
    public static int logWarn(String tag, String msg) {
        int result = 0;

        // 同时输出到日志器
        LogHelper.d(tag, msg, false);

        if (SysUtil.isMainProcess()) {
            SysUtil.addWarnTrack(tag, msg, null);
        } else {
            LogTracker.getInstance().commitLowEvent("EVENT_WARN", 2, msg);
        }
        result = sLevel <= Log.WARN && !TextUtils.isEmpty(msg) ? Log.w(tag, msg) : 0;
        return result;
    }

    /**
     * Threshold compared with android.util.Log priorities; lower-priority messages skip logcat.
     */
    private static int sLevel = Log.ERROR;
}

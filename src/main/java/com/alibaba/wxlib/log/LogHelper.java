/*
 * Builds each log line on the caller's thread and hands the file write to sLogThread, so lines
 * reach wxlog.txt in logging order. d and i also echo to logcat through BaseLog's level filter.
 * The file write ignores that level and depends only on SysUtil.sEnableLogToFile and SysUtil.sApp.
 */
package com.alibaba.wxlib.log;

import android.os.Process;
import android.util.Log;

import com.alibaba.wxlib.thread.threadpool.WXFixedThreadPool;
import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.FileLogUtil;

/**
 * The file log: lines are appended, in order, by one background thread to wxlog.txt under
 * SysUtil.getLogPath(), while SysUtil.sEnableLogToFile is set. LogUpload copies this file out.
 */
public class LogHelper {

    /**
     * Tasks from asyncRun share this queue, so they run in between pending log writes.
     */
    private static final WXFixedThreadPool sLogThread = new WXFixedThreadPool("WXLog");

    static File getLogFile() {
        return new File(SysUtil.getLogPath(), "wxlog.txt");
    }

    /**
     * Runs the task on the log thread, after the lines already queued.
     */
    public static void asyncRun(Runnable runnable) {
        sLogThread.execute(runnable);
    }

    /**
     * Writes the line to the file log; with toLogcat the line also goes to logcat at debug level.
     */
    public static void d(String tag, String msg, boolean toLogcat) {
        if (toLogcat) {
            BaseLog.d(tag, msg);
        }
        write("D", tag, msg);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, true);
    }

    public static void i(String tag, String msg) {
        if (BaseLog.isLoggable(Log.INFO) && msg != null) {
            Log.i(tag, msg);
        }
        write("I", tag, msg);
    }

    private static void write(String level, String tag, String msg) {
        if (!SysUtil.sEnableLogToFile || SysUtil.sApp == null) {
            return;
        }
        // The timestamp is taken when the line is logged, not when it is written, so queued lines
        // keep their real time. A new SimpleDateFormat per call avoids sharing that
        // non-thread-safe class. A null msg is written here as "null", although logcat skips it.
        final String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + Process.myPid() + " " + level + "/" + tag + ": " + msg;
        asyncRun(new Runnable() {
            @Override
            public void run() {
                FileLogUtil.writeLine(getLogFile(), line);
            }
        });
    }
}

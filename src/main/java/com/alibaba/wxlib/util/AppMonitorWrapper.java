/*
 * Turns every monitoring call into one logcat info line "kind module/point detail" under a single
 * tag. The overloads without arg pass null, which shows as arg=null. Nothing is sent or summed
 * here, and BaseLog's level does not filter these lines.
 */
package com.alibaba.wxlib.util;

import android.util.Log;

import java.util.Arrays;

/**
 * The app's monitoring points (counters, success/failure alarms, statistics). Each commit is
 * written to the log under the tag "AppMonitor", where the monitoring collector reads it.
 */
public class AppMonitorWrapper {

    private static final String TAG = "AppMonitor";

    public static void counterCommit(String module, String point, double value) {
        counterCommit(module, point, null, value);
    }

    public static void counterCommit(String module, String point, String arg, double value) {
        // Example: counterCommit("im", "login", 1) logs "counter im/login arg=null value=1.0",
        // because a double prints with a decimal.
        commit("counter", module, point, "arg=" + arg + " value=" + value);
    }

    public static void alarmCommitSuccess(String module, String point) {
        alarmCommitSuccess(module, point, null);
    }

    public static void alarmCommitSuccess(String module, String point, String arg) {
        commit("alarm", module, point, "arg=" + arg + " success");
    }

    public static void alarmCommitFail(String module, String point, String errorCode, String errorMsg) {
        alarmCommitFail(module, point, null, errorCode, errorMsg);
    }

    public static void alarmCommitFail(String module, String point, String arg, String errorCode, String errorMsg) {
        commit("alarm", module, point, "arg=" + arg + " fail code=" + errorCode + " msg=" + errorMsg);
    }

    public static void statCommit(String module, String point, String[] dimensionNames, String[] dimensionValues,
                                  String[] measureNames, String[] measureValues) {
        // Arrays.toString prints each array as [a, b], or null for a null array. All names are
        // printed, then all values, not paired name by name.
        commit("stat", module, point, Arrays.toString(dimensionNames) + "=" + Arrays.toString(dimensionValues)
                + " " + Arrays.toString(measureNames) + "=" + Arrays.toString(measureValues));
    }

    private static void commit(String kind, String module, String point, String detail) {
        Log.i(TAG, kind + " " + module + "/" + point + " " + detail);
    }
}

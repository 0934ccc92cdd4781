/*
 * Formats one tracking event as a single info log line holding the page, the event id, ok or fail,
 * the three arguments and, when given, the extra map.
 */
package com.alibaba.wxlib.util.ut;

import android.util.Log;

import java.util.Map;

/**
 * User-tracking events of the pages (eventId is the event code, arg1..arg3 its fields). Each event
 * is written to the log under the tag "UT", where the tracking collector reads it.
 */
public class UTWrapper {

    public static void commitCustomUTEvent(String page, int eventId, boolean failed, String arg1, String arg2,
                                           String arg3, Map<String, String> args) {
        // Null arguments print as "null"; a null map adds nothing.
        Log.i("UT", page + " " + eventId + (failed ? " fail" : " ok") + " arg1=" + arg1 + " arg2=" + arg2
                + " arg3=" + arg3 + (args == null ? "" : " " + args));
    }
}

/*
 * One Handler bound to the main looper, for posting work to the UI thread from anywhere.
 */
package com.alibaba.wxlib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The shared main-thread handler.
 */
public class UIHandler {

    public static final Handler handler = new Handler(Looper.getMainLooper());
}

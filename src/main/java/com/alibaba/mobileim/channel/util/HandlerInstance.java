/*
 * Lazily starts one shared background thread and hands out a Handler bound to its looper.
 */
package com.alibaba.mobileim.channel.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The channel's background handler: tasks posted to it run one at a time on its thread, in order
 * (database writes of ContentProviderHelper, message follow-ups).
 */
public class HandlerInstance {

    private static Handler sHandler;

    /**
     * synchronized makes concurrent first callers create only one thread; nothing here ever quits
     * that thread.
     */
    public static synchronized Handler getInstance() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("HandlerInstance");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }
}

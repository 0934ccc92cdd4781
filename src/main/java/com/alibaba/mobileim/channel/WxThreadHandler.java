/*
 * Lazily creates one started HandlerThread and a Handler on its looper, and hands out that same
 * handler, so all work posted to it runs one item at a time on a single thread that is never quit.
 */
package com.alibaba.mobileim.channel;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with a handler, for the channel's follow-up work off the main thread.
 */
public class WxThreadHandler {

    private static WxThreadHandler sInstance;

    private final Handler handler;

    private WxThreadHandler() {
        HandlerThread thread = new HandlerThread("WxThreadHandler");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * synchronized so that two first callers cannot each create a thread.
     */
    public static synchronized WxThreadHandler getInstance() {
        if (sInstance == null) {
            sInstance = new WxThreadHandler();
        }
        return sInstance;
    }

    public Handler getHandler() {
        return handler;
    }
}

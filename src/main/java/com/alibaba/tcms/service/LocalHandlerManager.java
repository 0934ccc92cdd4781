/*
 * One lazily started background looper shared by the push service. init may be called any number
 * of times and starts only one thread. Both methods lock the instance, so any thread that calls
 * getHandler after init sees the handler.
 */
package com.alibaba.tcms.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The push service's own worker thread; getHandler is null until TCMSService has called init.
 */
public class LocalHandlerManager {
    private static final LocalHandlerManager INSTANCE = new LocalHandlerManager();
    private Handler handler;

    public static LocalHandlerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TcmsLocalHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized Handler getHandler() {
        return handler;
    }
}

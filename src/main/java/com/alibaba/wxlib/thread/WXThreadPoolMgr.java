/*
 * Exposes one shared instance that sends tasks either to the WXThreadPool pool or to the
 * WXSerialThread executor. execute and the one-argument doAsyncRun both use the pool, so only
 * post, or doAsyncRun with serial set, keeps order.
 */
package com.alibaba.wxlib.thread;

import com.alibaba.wxlib.thread.threadpool.WXExecutor;
import com.alibaba.wxlib.thread.threadpool.WXFixedThreadPool;

/**
 * The SDK's background threads: a pool for independent tasks, and one serial thread where
 * tasks run one at a time in the order they were posted.
 */
public class WXThreadPoolMgr implements WXExecutor {

    private static final WXThreadPoolMgr INSTANCE = new WXThreadPoolMgr();

    private final WXFixedThreadPool pool = new WXFixedThreadPool("WXThreadPool", 4);
    /**
     * Every later serial task waits behind the one running here, so a long blocking task holds up
     * the whole queue.
     */
    private final WXFixedThreadPool serial = new WXFixedThreadPool("WXSerialThread");

    public static WXThreadPoolMgr getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public void doAsyncRun(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * With serial the task runs on the serial thread, after the ones posted before it.
     */
    public void doAsyncRun(Runnable runnable, boolean serial) {
        if (serial) {
            post(runnable);
        } else {
            pool.execute(runnable);
        }
    }

    public void post(Runnable runnable) {
        serial.execute(runnable);
    }
}

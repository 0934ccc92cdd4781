/*
 * Minimal executor contract, implemented by WXThreadPoolMgr to run tasks.
 */
package com.alibaba.wxlib.thread.threadpool;

public interface WXExecutor {

    void execute(Runnable runnable);
}

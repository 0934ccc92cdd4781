/*
 * Wraps a fixed-size ThreadPoolExecutor behind WXExecutor. The constructor first builds a naming
 * thread factory, then initExecutor creates the pool with it and lets even core threads end after
 * a minute idle. execute forwards non-null tasks, and each pool thread tags its network traffic
 * before running them.
 */
package com.alibaba.wxlib.thread.threadpool;

import android.net.TrafficStats;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 固定线程数的线程池
 */
public class WXFixedThreadPool implements WXExecutor {
    private static final String TAG = "DefaultWxExecutor";
    private ThreadPoolExecutor executor; //线程池对象
    private ThreadFactory threadFactory; //自定义线程工厂，设置线程名字
    private static final int KEEP_ALIVE_TIME = 1; //空闲线程生存时间，单位分钟

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return executor;
    }

    public WXFixedThreadPool(String threadNamePrefix) {
        this(threadNamePrefix, 1);
    }

    /**
     * threadNum must be positive, or newFixedThreadPool throws IllegalArgumentException; the
     * factory has to exist before initExecutor runs.
     */
    public WXFixedThreadPool(String threadNamePrefix, int threadNum) {
        threadFactory = new MyThreadFactory(threadNamePrefix); //自定义线程工厂
        initExecutor(threadNum); //初始化线程池
    }

    private void initExecutor(int threadNum){
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadNum, threadFactory);
        executor.setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.MINUTES); //设置60秒自动销毁线程
        // Without this, core threads of a fixed pool never time out and the keep-alive above would
        // have no effect.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable runnable) {
        if (runnable != null) {
            try {
                executor.execute(runnable);
            } catch (InternalError internalError) {
            }
        }
    }

    static class MyThreadFactory implements ThreadFactory {

        private int num;

        private String threadNamePrefix;

        MyThreadFactory(String threadNamePrefix) {
            this.threadNamePrefix = threadNamePrefix;
        }

        public Thread newThread(Runnable r) {
            // Threads are named prefix0, prefix1 and so on, counting from zero per factory.
            return new Thread(r, threadNamePrefix + (num++)) {
                public void run() {
                    try {
                        //设置线程的流量统计标签
                        TrafficStats.setThreadStatsTag(0x03000000);
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                    super.run();
                }
            };
        }
    }
}

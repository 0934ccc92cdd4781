/*
 * Runs before each test's application is created and, through reflection on private fields, clears
 * the push client singleton, removes it from DumpCenter's listeners, drops VConnManager's context
 * and puts in a new thread pool.
 */
package com.milavan.wireless.wangxin;

import com.alibaba.tcms.VConnManager;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.thread.threadpool.WXFixedThreadPool;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import unnamed.XPushManager;

/**
 * Robolectric runs every test in one JVM, each with a new WangXinApplication, whose start joins
 * the push service. Before each app is created this gives it what a new process has: a push client
 * not yet set up (the last one gone from the dump listeners too) and a thread pool of its own. So a
 * push request that an earlier test left waiting (only the push tests play the system that runs
 * the push service) holds neither a thread nor a lock of a later one.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // The old client must be read before instance is nulled. Afterwards nothing here would
        // reference it to remove it from sListeners.
        Object client = ReflectionHelpers.getStaticField(XPushManager.class, "instance");
        ((List<?>) ReflectionHelpers.getStaticField(DumpCenter.class, "sListeners")).remove(client);
        ReflectionHelpers.setStaticField(XPushManager.class, "instance", null);
        // VConnManager keeps its singleton across tests, so its context is cleared to leave no
        // reference to the previous test's application there.
        ReflectionHelpers.setField(VConnManager.getInstance(), "context", null);
        // A new four-thread pool, so threads blocked in the old pool are simply left behind.
        ReflectionHelpers.setField(WXThreadPoolMgr.getInstance(), "pool", new WXFixedThreadPool("WXThreadPool", 4));
    }
}

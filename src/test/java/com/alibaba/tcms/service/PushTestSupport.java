package com.alibaba.tcms.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.xplugin.tcms.TcmsOperWrapper;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.database.TcmsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.PushServer;
import unnamed.XPushManager;

/**
 * Shared by the push tests: the push server stand-in on its configured port, the push service
 * created as the system creates it (from the first start intent, and bound by apps), the app
 * joining push as its IM layer does (TcmsOperWrapper.init), and a bounded wait that meanwhile plays
 * the system: it runs the main looper, moves the clock and delivers the services the code started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestSupport {
    protected Application app;
    protected PushServer server;
    protected ServiceController<TCMSService> tcms;
    private ServiceController<XPushMessageHandleService> notifier;
    private int startId;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PushServer.start();
        // the system creates the manifest's providers when the push service's process starts
        Robolectric.setupContentProvider(TcmsProvider.class, app.getPackageName() + ".tcmsprovider");
        // each test is a fresh start of the app: the push client's one-time set-up runs again
        ReflectionHelpers.setStaticField(XPushManager.class, "instance", null);
        ReflectionHelpers.setField(VConnManager.getInstance(), "context", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app joins push under appKey, as its IM layer does; the push service runs by then. */
    protected void joinPush(String appKey) {
        if (tcms == null) {
            deliver(new Intent(app, TCMSService.class));
        }
        TcmsOperWrapper.getInstance().init(app, appKey, WXType.WXEnvType.online);
    }

    /** Waits (at most about 15 s) until done holds, doing the system's part meanwhile. */
    protected void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out waiting for " + what, i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            Thread.sleep(10);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (TCMSService.class.getName().equals(name) && tcms == null) {
            tcms = Robolectric.buildService(TCMSService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCMSService.class),
                    tcms.get().onBind(intent));
            tcms.startCommand(0, ++startId);
        } else if (TCMSService.class.getName().equals(name)) {
            tcms.withIntent(intent).startCommand(0, ++startId);
        } else if (XPushMessageHandleService.class.getName().equals(name)) {
            if (notifier == null) {
                notifier = Robolectric.buildService(XPushMessageHandleService.class, intent).create();
            }
            notifier.withIntent(intent).startCommand(0, ++startId);
        }
    }
}

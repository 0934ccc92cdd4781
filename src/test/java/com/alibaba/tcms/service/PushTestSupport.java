/*
 * Gives each push test its own server, content provider and cleared singletons, then lets the test
 * drive the push service the way the platform would. A test pushes through the server and calls
 * await. await runs the main looper in 50 ms steps and passes every service start the code queued
 * to deliver. deliver builds TCMSService from its first intent and registers its binder so later
 * bindService calls reach that same instance; later intents go to startCommand. tcms stays null
 * until the code under test first starts the service, so dump needs an earlier await that
 * delivered that start.
 */
package com.alibaba.tcms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;

import com.alibaba.tcms.database.TcmsProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.PushServer;
import unnamed.IMManager;
import unnamed.MsgStatisticManager;

/**
 * Shared by the push tests: the push server stand-in on its configured port, the push service
 * created as the system creates it (from the first start intent, and bound by apps), and a bounded
 * wait that meanwhile plays the system: it runs the main looper, moves the clock and delivers the
 * services the code started. The app joins push at its start (IMClient.init) under its app key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestSupport {
    /**
     * Read once per test instance; pushes are addressed to this key so they reach this app's
     * client.
     */
    protected final String appKey = IMManager.getInstance().getAppKey();
    protected Application app;
    protected PushServer server;
    protected ServiceController<TCMSService> tcms;
    /**
     * Built lazily by deliver on the first XPushMessageHandleService start, then reused for the
     * rest of the test.
     */
    private ServiceController<XPushMessageHandleService> notifier;
    /**
     * Shared by both services and pre-incremented, so the first start gets id 1 and no two starts
     * in a test share an id.
     */
    private int startId;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for every test, stopped in stopServer.
        server = PushServer.start();
        // the system creates the manifest's providers when the push service's process starts
        Robolectric.setupContentProvider(TcmsProvider.class, app.getPackageName() + ".tcmsprovider");
        // each test is a fresh start of the app (its push client: NewProcess) and of the push service
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getField(MsgStatisticManager.getInstance(), "recordsByAppKey")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Has the server push a notice from Bob to kind / target under the app key; returns the notification. */
    protected Notification pushedNotice(String kind, String target) throws Exception {
        // With a null icon, putOpt leaves the "icon" key out of params.
        return pushedNotice(kind, target, null);
    }

    /** The same, the notice carrying iconUrl (as "icon") when it is not null. */
    protected Notification pushedNotice(String kind, String target, String iconUrl) throws Exception {
        JSONObject params = new JSONObject().put("title", "Bob").put("content", "Tea is ready").putOpt("icon", iconUrl);
        // The notice nests as {"extradata":{"cmdid":1,"params":{title, content[, icon]}}}.
        String notice = new JSONObject().put("extradata", new JSONObject().put("cmdid", 1).put("params", params)).toString();
        // The push must report exactly 1, so a push that reaches no client fails here rather than
        // timing out in the wait.
        assertEquals(1, server.push(appKey, kind, target, notice));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted only after await has run the looper and delivered the started
        // services, so it is polled for.
        await("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Exactly one is allowed, so a notice posted twice fails the test.
        assertEquals(1, all.size());
        return all.get(0);
    }

    protected String dump(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // Uses the live service instance, so deliver must already have created tcms.
        tcms.get().dump(null, writer, args);
        writer.flush();
        return out.toString();
    }

    /** Waits (at most about 15 s) until done holds, doing the system's part meanwhile. */
    protected void await(String what, Callable<Boolean> done) throws Exception {
        // done is checked before any work, so a condition that already holds returns at once
        // without running the looper.
        for (int i = 0; !done.call(); i++) {
            // Fails after 500 rounds, each of which moves the looper clock 50 ms and sleeps 10 ms
            // of real time.
            assertTrue("timed out waiting for " + what, i < 500);
            // Runs due main-looper tasks and moves the clock 50 ms, so delayed posts fire too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            // Drains the whole queue, including starts made by services delivered earlier in this
            // round.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            // Real time for background threads, such as the network exchange with the server, to
            // make progress.
            Thread.sleep(10);
        }
    }

    private void deliver(Intent intent) {
        // An intent with no component gets "" and matches no branch, so it is dropped.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        // Only the first TCMSService start builds the service; every later one reuses the same
        // instance.
        if (TCMSService.class.getName().equals(name) && tcms == null) {
            tcms = Robolectric.buildService(TCMSService.class, intent).create();
            // Any later bindService for this component gets this instance's binder instead of a
            // second service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCMSService.class),
                    tcms.get().onBind(intent));
            tcms.startCommand(0, ++startId);
        } else if (TCMSService.class.getName().equals(name)) {
            // withIntent swaps the controller's intent so onStartCommand sees the new start's
            // intent.
            tcms.withIntent(intent).startCommand(0, ++startId);
        } else if (XPushMessageHandleService.class.getName().equals(name)) {
            if (notifier == null) {
                notifier = Robolectric.buildService(XPushMessageHandleService.class, intent).create();
            }
            notifier.withIntent(intent).startCommand(0, ++startId);
        }
    }
}

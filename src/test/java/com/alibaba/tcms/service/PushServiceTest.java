/*
 * Robolectric tests of the push service. Each test drives the app through a boot broadcast, a
 * login, a local broadcast, a content-provider call or a dump command. It then polls a condition
 * with await until the push server, the stored preferences, IMChannel or the dump text shows the
 * expected state. Most tests get the client id through awaitClientId, which waits for the
 * XPushManager cache to hold an id for the test's app key. Several tests then match dump output
 * against that id and key, so they depend on the push channel having registered first. The login
 * test starts its own IM server and, in finally, logs out and stops it.
 */
package com.alibaba.tcms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.hwpush.HWBroadcastReceiver;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.ServerTestBase;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

import standin.ImServer;
import unnamed.AppInfoManager;
import unnamed.IMManager;
import unnamed.TcmsPushManager;
import unnamed.XPushManager;
import unnamed.XPushMsgContract;

public class PushServiceTest extends PushTestSupport {

    @Test
    public void bootBroadcastStartsThePushServiceAndItsChannel() throws Exception {
        shadowOf(app).clearStartedServices(); // the app's own start asks for it too, with a request
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to its receivers before the list of
        // started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The boot start is told apart by having no extras, unlike the app's own start that
        // carries a request. The loop ORs over every started intent, so their order does not
        // matter.
        boolean bootStart = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            bootStart |= started.getExtras() == null && TCMSService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(bootStart);
        // A recorded start is not enough, so the test also waits until the service instance exists
        // and the server lists this device id as online.
        await("the push service's channel at the server",
                () -> tcms != null && server.isOnline(AppInfoManager.getInstance().getInfo().deviceId));
    }

    @Test
    public void theHostsStartRunsPushAndShowsAPushToTheDevice() throws Exception {
        ImServer im = ServerTestBase.startImServer();
        try {
            // In this test push is started by logging in through the host setup, not by a boot
            // broadcast.
            ServerTestBase.host().setup(app, "alice", ServerTestBase.ALICE_TOKEN);
            await("alice's login", () -> IMManager.getInstance().isLoginSuccess());
            // the device id as the app reads it back (push_device_id_key_v1)
            await("the push service's channel at the server",
                    () -> tcms != null && server.isOnline(XPushManager.getInstance().getDeviceId()));
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The first pending job must be the keep-alive job, and get(0) throws if no job was
            // scheduled, which fails the test.
            assertEquals(KeepAliveService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
            String clientId = awaitClientId();
            // The server maps each client id it issued to the app key that asked for it, so this
            // checks that registration used this app's key.
            assertEquals(appKey, server.appKeyOf(clientId));
            // from the IM channel (IMChannel.sClientId) back to the push service: send_app_cid
            await("the client id back at the push service",
                    () -> dump("TCMSService").contains("appKey:" + appKey + " cid:" + clientId));
            // The push is addressed by client id, and the notification it yields must carry the
            // launcher icon as its small icon.
            Notification n = pushedNotice("cid", clientId);
            assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
            String traffic = dump("TCMSService", "traffic");
            // The dump text doubles as the assertion message, so a failure shows what was printed.
            assertTrue(traffic, traffic.contains("dump app traffics info:"));
        } finally {
            // Logout and server shutdown sit in finally, so a failed assertion does not leave
            // alice logged in for later tests.
            IMManager.getInstance().getAccount().getAccountService().logout(null);
            im.stop();
        }
    }

    @Test
    public void huaweiTokenBroadcastIsStored() throws Exception {
        // XPushManager.init registers this receiver only on EMUI with the Huawei plugin, which hands
        // its token over this local broadcast; here the test plays both
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The receiver is registered on LocalBroadcastManager, since a broadcast sent through it
        // reaches only receivers registered there, not those of the Context.
        broadcasts.registerReceiver(new HWBroadcastReceiver(), new IntentFilter("com.alibaba.hwpush.action_token"));
        broadcasts.sendBroadcast(new Intent("com.alibaba.hwpush.action_token").putExtra("push_token", "hw-7d21"));
        // Local broadcasts are delivered later through a handler, hence the polling. The token is
        // kept per app key in the push_sp preferences, so the key is built from the test's appKey.
        await("the stored token", () -> "hw-7d21".equals(
                IMPrefsTools.getPreferences(app, "push_sp").getString("push_token_key_" + appKey, "")));
    }

    @Test
    public void sdkHelperAndXPushManagerDumpsPrintTheirState() throws Exception {
        String clientId = awaitClientId();
        // This dump prints the registration as JSON, so the key is matched together with its
        // quotes. It is polled because registration can lag behind the client id.
        await("the app's registration in the SDKHelper dump",
                () -> dump("SDKHelper").contains("\"appKey\":\"" + appKey + "\""));
        assertTrue(dump("SDKHelper").contains(app.getPackageName()));
        String xpush = dump("XPushManager");
        assertTrue(xpush, xpush.contains("appKey:" + appKey));
        assertTrue(xpush, xpush.contains("AppCid:" + clientId));
    }

    @Test
    public void aPushWithAnIconUrlShowsWithTheAppsSmallIcon() throws Exception {
        // Even when the push carries an icon URL, the small icon must still be the launcher icon.
        Notification n = pushedNotice("cid", awaitClientId(), "http://127.0.0.1:9/bob.png");
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
    }

    @Test
    public void defaultDumpWhileThePushServerIsDownPrintsNoDeviceId() {
        // The push server is stopped first, and the TCMSService dump must then print a null device
        // id rather than throw.
        server.stop();
        StringWriter out = new StringWriter();
        TcmsPushManager.getInstance().dump(null, new PrintWriter(out, true), new String[]{"TCMSService"});
        assertTrue(out.toString(), out.toString().contains(" did:null"));
    }

    @Test
    public void anItemUriOfThePushRecordsReachesOnlyItsRow() {
        ContentValues row = new ContentValues();
        row.put("latestTime", 1L);
        // Two rows are inserted so that the item URI of the first must touch exactly one of them.
        // A URI handled as the whole table would report 2.
        Uri first = app.getContentResolver().insert(XPushMsgContract.XPushMsgColumns.CONTENT_URI, row);
        app.getContentResolver().insert(XPushMsgContract.XPushMsgColumns.CONTENT_URI, row);
        // A column is changed only so that the update has something to write.
        row.put("msgTotalCount", 5);
        assertEquals(1, app.getContentResolver().update(first, row, null, null));
        assertEquals(1, app.getContentResolver().delete(first, null, null));
    }

    @Test
    public void aClientIdUpdateFromAnotherAppIsNotDelivered() throws Exception {
        String clientId = awaitClientId();
        // The app's own client id must reach IMChannel first, so the final assertion compares
        // against a known value.
        await("the client id in the IM channel", () -> clientId.equals(IMChannel.sClientId));
        PackageInfo stranger = new PackageInfo(); // an app of another maker, with resources so that it has a context
        stranger.packageName = "org.example.other";
        // Copying the app's ApplicationInfo gives the new package resources, so
        // createPackageContext works. Only the package name is changed.
        stranger.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
        stranger.applicationInfo.packageName = stranger.packageName;
        shadowOf(app.getPackageManager()).installPackage(stranger);
        // The client-id update is sent from the other package's context. After the looper idles,
        // IMChannel must still hold the app's own id.
        app.createPackageContext(stranger.packageName, 0).sendBroadcast(new Intent(VConnManager.ACTION_TCMS_RECEIVER)
                .putExtra("xpush_type", "com.alibaba.tcms.CLIENTID_UPDATE").putExtra("xpush_data", "other-cid"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clientId, IMChannel.sClientId);
    }

    private String awaitClientId() throws Exception {
        // The poll ends once the cache holds a non-empty id for the test's app key, and the cache
        // is then read again to return it.
        await("the client id", () -> !TextUtils.isEmpty(XPushManager.getInstance().getCachedClientId(appKey)));
        return XPushManager.getInstance().getCachedClientId(appKey);
    }
}

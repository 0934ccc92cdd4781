package com.alibaba.tcms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.tcms.hwpush.HWBroadcastReceiver;
import com.alibaba.wxlib.util.IMPrefsTools;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.AppInfoManager;
import unnamed.XPushManager;

public class PushServiceTest extends PushTestSupport {
    private static final String APP_KEY = "23015524";

    @Test
    public void bootBroadcastStartsThePushServiceAndItsChannel() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("the push service's channel at the server",
                () -> tcms != null && server.isOnline(AppInfoManager.getInstance().getInfo().deviceId));
    }

    @Test
    public void registrationYieldsAClientIdTheServerHolds() throws Exception {
        joinPush(APP_KEY);
        String clientId = awaitClientId();
        assertEquals(APP_KEY, server.appKeyOf(clientId));
        await("the client id in the IM channel", () -> clientId.equals(IMChannel.sClientId));
    }

    @Test
    public void huaweiTokenBroadcastIsStored() throws Exception {
        joinPush(APP_KEY);
        // XPushManager.init registers this receiver only on EMUI with the Huawei plugin, which hands
        // its token over this local broadcast; here the test plays both
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new HWBroadcastReceiver(), new IntentFilter("com.alibaba.hwpush.action_token"));
        broadcasts.sendBroadcast(new Intent("com.alibaba.hwpush.action_token").putExtra("push_token", "hw-7d21"));
        await("the stored token", () -> "hw-7d21".equals(
                IMPrefsTools.getPreferences(app, "push_sp").getString("push_token_key_" + APP_KEY, "")));
    }

    @Test
    public void sdkHelperAndXPushManagerDumpsPrintTheirState() throws Exception {
        joinPush(APP_KEY);
        String clientId = awaitClientId();
        await("the app's registration in the SDKHelper dump",
                () -> dump("SDKHelper").contains("\"appKey\":\"" + APP_KEY + "\""));
        assertTrue(dump("SDKHelper").contains(app.getPackageName()));
        String xpush = dump("XPushManager");
        assertTrue(xpush, xpush.contains("appKey:" + APP_KEY));
        assertTrue(xpush, xpush.contains("AppCid:" + clientId));
    }

    private String awaitClientId() throws Exception {
        await("the client id", () -> !TextUtils.isEmpty(XPushManager.getInstance().getCachedClientId(APP_KEY)));
        return XPushManager.getInstance().getCachedClientId(APP_KEY);
    }

    private String dump(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        tcms.get().dump(null, writer, args);
        writer.flush();
        return out.toString();
    }
}

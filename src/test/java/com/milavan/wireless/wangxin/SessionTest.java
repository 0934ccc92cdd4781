/*
 * Tests what the server pushes to a logged-in session: a second login of the same user, her PC
 * session coming and going, and messages left for her before she logged in. Receivers registered
 * with listen collect the client's local broadcasts into broadcasts. await then polls that list or
 * the login state.
 */
package com.milavan.wireless.wangxin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.Wire;
import unnamed.IMAccount;
import unnamed.IMClient;
import unnamed.IMManager;
import unnamed.LoginParams;
import unnamed.MessageFactory;
import unnamed.UserContact;
import unnamed.WangXinHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the server sends a signed-in session: the kick by a second session of the platform, the
 * sign-in and -out of her PC, the offline messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTestBase {

    /**
     * JUnit creates a new instance for each test, so these fields, and the broadcasts list in
     * particular, start fresh every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String appKey = IMManager.getInstance().getAppKey();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private void listen(String action) {
        // The receiver is never unregistered and records every intent matching action. Tests
        // therefore assert only on the first intent or on whether the list is empty.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Builds params for a token login, for sessions started outside the host.
     */
    private static LoginParams token(String nick, String token) {
        LoginParams params = LoginParams.create(nick, token);
        params.setPwdType(YWPwdType.havana_token);
        return params;
    }

    @Test
    public void secondSessionOfTheUserKicksTheFirst() throws Exception {
        listen("com.milavan.wireless.wx.DISCONNECT");
        host().setup(app, "alice", ALICE_TOKEN);
        await("login", () -> IMManager.getInstance().isLoginSuccess());
        // A separate Account for the same nick and app key, so the server sees two sessions of
        // Alice.
        Account second = new Account(app, "alice", appKey);
        try {
            second.login(token("alice", ALICE_TOKEN), null);
            await("DISCONNECT broadcast", () -> !broadcasts.isEmpty());
            // The DISCONNECT broadcast came with IMManager's session losing its login, while the
            // second session goes on to succeed.
            assertFalse(IMManager.getInstance().isLoginSuccess());
            await("second session", () -> second.getLoginState() == YWLoginState.success);
        } finally {
            // stopServer logs out only IMManager's account, so this session is logged out here,
            // even when an assertion fails.
            second.logout(null);
        }
    }

    @Test
    public void herPcSessionBesideThePhoneShowsAsPcOnline() throws Exception {
        listen("com.milavan.wireless.wx.DISCONNECT");
        WangXinHost host = host();
        host.setup(app, "alice", ALICE_TOKEN);
        await("login", () -> IMManager.getInstance().isLoginSuccess());
        // Closing the socket at the end of the try ends the PC connection even if an await fails.
        try (Socket pc = pcLogin("alice", ALICE_TOKEN)) {
            await("PC online", host::isPCOnline);
            // A PC session of the same user must not kick the phone: it stays logged in and no
            // DISCONNECT arrived.
            assertTrue(IMManager.getInstance().isLoginSuccess() && broadcasts.isEmpty());
            // A LOGOFF frame with sequence 2 and no fields signs the PC out, which the host must
            // then report.
            Wire.write(new DataOutputStream(pc.getOutputStream()), InetIO.CMD_LOGOFF, 2, 0, null);
            await("PC offline", () -> !host.isPCOnline());
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void messageSentWhileSheWasOfflineReachesHerAtLogin() throws Exception {
        listen("com.milavan.wireless.wx.MESSAGE_NEW");
        // Bob logs in through his own IMClient account, not the host, so IMManager's account stays
        // empty until Alice's setup.
        IMAccount bob = IMClient.getAccount("bob", appKey);
        bob.getAccountService().login(token("bob", "bob-token-91c2"), null);
        try {
            await("bob's login", () -> bob.getLoginState() == YWLoginState.success);
            YWMessage sent = MessageFactory.createTextMessage("Are you there, Alice?");
            bob.getCore().getConversationManager().getConversation(new UserContact(new UserContact.Identity("alice", appKey)))
                    .getMessageSender().send(sent, 30, null);
            // Bob logs out only after the send state reads sended, while Alice has not logged in.
            await("sent", () -> sent.getHasSend() == YWMessageType.SendState.sended);
        } finally {
            bob.getAccountService().logout(null);
        }
        host().setup(app, "alice", ALICE_TOKEN);
        await("MESSAGE_NEW broadcast", () -> !broadcasts.isEmpty());
        // The extra is read as a list of YWMessage. This unchecked cast is why the method
        // suppresses the warning.
        List<YWMessage> got = (List<YWMessage>) broadcasts.get(0).getSerializableExtra("NewMessage");
        assertEquals(1, got.size());
        // The single message carries Bob as its author and his text unchanged.
        assertEquals("cnhhupanbob", got.get(0).getAuthorId());
        assertEquals("Are you there, Alice?", got.get(0).getContent());
    }
}

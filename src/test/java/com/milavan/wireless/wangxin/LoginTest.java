/*
 * Drives WangXinApplication and its host binder through login against the ImServer that
 * ServerTestBase starts for each test and stops after it. Each test calls setup on a newly bound
 * host, then polls IMManager's login state with await, which runs the main looper between checks.
 * The last test stops and restarts the server to drive the reconnect path.
 */
package com.milavan.wireless.wangxin;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.YWLoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChannelCleaner;
import unnamed.IMAccount;
import unnamed.IMManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** App start, and the host's setup and login against the IM server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    @Test
    public void applicationStartsTheClient() {
        // The application Robolectric created for this test must be WangXinApplication, whose
        // start initialises the client checked next.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WangXinApplication);
        // written by IMClient.init into this test's fresh preferences
        assertEquals(IMManager.getInstance().getAppKey(), ChannelCleaner.getAppkey());
    }

    @Test
    public void setupWithHerTokenLogsIn() throws Exception {
        host().setup(RuntimeEnvironment.getApplication(), "alice", ALICE_TOKEN);
        await("login", () -> IMManager.getInstance().isLoginSuccess());
        // The user id is the nick alice behind a prefix, so comparing against the bare nick would
        // fail.
        assertEquals("cntaobaoalice", IMManager.getInstance().getAccount().getUserId());
    }

    @Test
    public void wrongTokenEndsInTheErrorCallback() throws Exception {
        host().setup(RuntimeEnvironment.getApplication(), "alice", "not-her-token");
        // Collects what the callback reports. The login started here and the one setup started
        // both carry the same wrong token.
        final List<Integer> errors = new ArrayList<Integer>();
        IMManager.getInstance().login("alice", "not-her-token", new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // A success is recorded as 0, so it also ends the wait below and then fails the
                // check for code 2 instead of timing out.
                errors.add(0);
            }

            @Override
            public void onError(int code, String info) {
                errors.add(code);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        await("login answered", () -> !errors.isEmpty());
        assertEquals(Integer.valueOf(2), errors.get(0));
        // The refused login must also leave IMManager not logged in.
        assertFalse(IMManager.getInstance().isLoginSuccess());
    }

    @Test
    public void withoutTokenTheSignInSuppliesOne() throws Exception {
        // No token is passed below, so the nick and password come in through these properties. The
        // finally clears them because every test shares the JVM's system properties.
        System.setProperty("login4android.nick", "alice");
        System.setProperty("login4android.password", "alice-pw");
        try {
            host().setup(RuntimeEnvironment.getApplication(), "alice", null);
            await("login", () -> IMManager.getInstance().isLoginSuccess());
        } finally {
            System.clearProperty("login4android.nick");
            System.clearProperty("login4android.password");
        }
    }

    @Test
    public void setupOfAnotherUserLogsTheFirstOut() throws Exception {
        host().setup(RuntimeEnvironment.getApplication(), "alice", ALICE_TOKEN);
        await("alice's login", () -> IMManager.getInstance().isLoginSuccess());
        // Keeps Alice's account object so its state can still be read after Bob replaces it as
        // IMManager's account.
        IMAccount alice = IMManager.getInstance().getAccount();
        host().setup(RuntimeEnvironment.getApplication(), "bob", "bob-token-91c2");
        await("bob's login", () -> IMManager.getInstance().isLoginSuccess());
        assertEquals("bob", IMManager.getInstance().getAccount().getUserNick());
        // Her earlier account went back to idle, so setup signed her out rather than leaving two
        // sessions open.
        assertEquals(YWLoginState.idle, alice.getLoginState());
    }

    @Test
    public void lostConnectionIsSignedInAgain() throws Exception {
        host().setup(RuntimeEnvironment.getApplication(), "alice", ALICE_TOKEN);
        await("login", () -> IMManager.getInstance().isLoginSuccess());
        // Stopping the server drops the client's connection, and the next await waits for the
        // client to notice.
        server.stop();
        await("connection lost", () -> !IMManager.getInstance().isLoginSuccess());
        // Stores a new ImServer in server, so stopServer after the test stops this one.
        // startImServer retries while the old port is still held.
        startServer();
        await("signed in again", () -> IMManager.getInstance().isLoginSuccess());
    }
}

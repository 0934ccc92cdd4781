/*
 * Gives each test a running ImServer and stops it after the test, once IMManager's account has
 * logged out. Also holds helpers the subclasses share: host() binds WangXinInitService, pcLogin
 * opens a raw PC session, and await polls a condition while running the main looper.
 */
package com.milavan.wireless.wangxin;

import android.os.Looper;

import com.alibaba.mobileim.channel.service.InetIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.Socket;
import java.util.concurrent.Callable;

import standin.ImServer;
import standin.Wire;
import unnamed.IMAccount;
import unnamed.IMManager;
import unnamed.WangXinHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the IM server stand-in (seed: stubs/standin/seed.json) before each test and stops it
 * after, signing out the IMManager's account first so that no session outlives its test.
 */
public abstract class ServerTestBase {

    /**
     * Alice's token. LoginTest and SessionTest log her in with it, both through the host and from
     * the PC socket.
     */
    public static final String ALICE_TOKEN = "alice-token-7f3a";

    /**
     * Package-private so tests can stop the server and let startServer put a new one here, which
     * stopServer then stops.
     */
    ImServer server;

    @Before
    public void startServer() throws Exception {
        server = startImServer();
    }

    /** Starts the IM server stand-in. */
    public static ImServer startImServer() throws Exception {
        // a server stopped a moment ago may hold its port for some ms more, until its accept thread ends
        long end = System.currentTimeMillis() + 20000;
        // Retries only on BindException, every 10 ms for up to 20 s. Any other failure of start is
        // thrown at once.
        while (true) {
            try {
                return ImServer.start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }

    @After
    public void stopServer() {
        IMAccount account = IMManager.getInstance().getAccount();
        // No account means no login ran. Otherwise the account is logged out before the server
        // stops, while the server can still answer.
        if (account != null) {
            account.getAccountService().logout(null);
        }
        server.stop();
    }

    /** The host interface of WangXinInitService's binder. */
    public static WangXinHost host() {
        // Each call builds and creates a new service instance and binds it with a null intent, so
        // hosts from two calls are separate objects.
        return (WangXinHost) Robolectric.buildService(WangXinInitService.class).create().get().onBind(null);
    }

    /** Signs nick in from a raw PC client of the stand-in (platform Wire.PC); its LOGOFF frame signs it out. */
    static Socket pcLogin(String nick, String token) throws Exception {
        Socket pc = new Socket(Wire.host(), Wire.port());
        // A CMD_LOGIN frame with sequence 1, carrying the nick, the token and IMManager's app key,
        // with the PC platform as its last field.
        Wire.write(new DataOutputStream(pc.getOutputStream()), InetIO.CMD_LOGIN, 1, 0, new Wire.Fields().pack(nick, token,
                IMManager.getInstance().getAppKey(), "0", "0", "1", "", "0", String.valueOf(Wire.PC)));
        // The first frame back must carry code 0, so a refused login fails here, before the socket
        // is returned.
        assertEquals(0, Wire.read(new DataInputStream(pc.getInputStream())).code);
        return pc;
    }

    /** Runs the main looper until done, for 20 s at most. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Idling runs what background threads posted to the main looper, and the sleep lets those
        // threads run between checks.
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // done is asked once more after the loop, so a condition that turns true right at the
        // deadline still passes.
        assertTrue(what, done.call());
    }
}

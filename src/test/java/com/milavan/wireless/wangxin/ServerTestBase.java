package com.milavan.wireless.wangxin;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.net.BindException;
import java.util.concurrent.Callable;

import standin.ImServer;
import unnamed.IMAccount;
import unnamed.IMManager;
import unnamed.WangXinHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the IM server stand-in (seed: stubs/standin/seed.json) before each test and stops it
 * after, signing out the IMManager's account first so that no session outlives its test.
 */
public abstract class ServerTestBase {

    static final String ALICE_TOKEN = "alice-token-7f3a";

    ImServer server;

    @Before
    public void startServer() throws Exception {
        // a server stopped a moment ago may hold its port for some ms more, until its accept thread ends
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                server = ImServer.start();
                return;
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
        if (account != null) {
            account.getAccountService().logout(null);
        }
        server.stop();
    }

    /** The host interface of WangXinInitService's binder. */
    static WangXinHost host() {
        return (WangXinHost) Robolectric.buildService(WangXinInitService.class).create().get().onBind(null);
    }

    /** Runs the main looper until done, for 20 s at most. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.call());
    }
}

/*
 * Shared setup for tests that drive the chat screen against a local ImServer. Before each test it
 * starts the server, routes HTTP and the IM HTTP service to it through system properties, and
 * stores alice's session in the "runtime" preferences. After each test it closes the screen, signs
 * every session out, stops the server and clears the properties. Helpers sign bob in on his own
 * account to send or watch messages, and open the screen for alice. Other helpers poll with await,
 * lay the window out at display size, dump visible text with shown, and save screenshots.
 */
package com.milavan.wireless.wangxin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;
import com.milavan.wireless.wangxin.message.WXMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ImServer;
import standin.Wire;
import unnamed.ChatConversation;
import unnamed.IMAccount;
import unnamed.IMClient;
import unnamed.IMManager;
import unnamed.LoginParams;
import unnamed.MessageSource;
import unnamed.SyncListener2;
import unnamed.UserContact;
import unnamed.WangXinHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen as the host opens it: Alice signed in through WangXinInitService.setup with the
 * host's session in its "runtime" preferences, and WXMessageActivity opened for her peer Bob. The
 * hosts the code names are reached through the settings wx.http.base / wx.http.redirect (the IM HTTP
 * service) and http(s).proxyHost / http(s).proxyPort (OkHttp), pointed at the server stand-in; what
 * Bob sends goes through his own session on the same server.
 */
abstract class ChatTestBase {

    /**
     * The same alice token goes into the runtime preferences and into setup, so the two always
     * agree; bob's token is used only for his own login.
     */
    static final String ALICE_TOKEN = "alice-token-7f3a";
    static final String BOB_TOKEN = "bob-token-91c2";

    /**
     * Both are read when each test instance is built; appKey qualifies every UserContact identity
     * these helpers create.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final String appKey = IMManager.getInstance().getAppKey();
    /**
     * Set by openChatWithBob and bobWatches, and released in closeTheScreen only when they are not
     * null.
     */
    ActivityController<WXMessageActivity> controller;
    ImServer server;
    IMAccount watcher;

    @Before
    public void startTheServerStandIn() throws Exception {
        // the server of the test before may hold its ports a moment longer
        long end = System.currentTimeMillis() + 5000;
        // A BindException is retried every 50 ms for up to 5 s and then rethrown; any other
        // exception from start fails the test at once.
        while (server == null) {
            try {
                server = ImServer.start();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // The plain and TLS proxy properties both point at the server's single HTTP port, so both
        // kinds of request reach it.
        System.setProperty("wx.http.base", Wire.httpBase());
        System.setProperty("wx.http.redirect", "true");
        System.setProperty("http.proxyHost", Wire.host());
        System.setProperty("http.proxyPort", String.valueOf(Wire.httpPort()));
        System.setProperty("https.proxyHost", Wire.host());
        System.setProperty("https.proxyPort", String.valueOf(Wire.httpPort()));
        // commit writes synchronously, so the session is in place before setup or the activity
        // reads it.
        app.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit().putString("nickName", "alice")
                .putString("token", ALICE_TOKEN).putString("userId", "alice").commit();
        // a phone with its shared storage mounted, and the permissions the chat asks for given
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granting these permissions up front means the chat screen never has to ask for them at
        // runtime.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void closeTheScreen() {
        // The teardown order is screen, then bob's watcher session, then the current account, and
        // only then server.stop, so the logouts run while the server is still up.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (watcher != null) {
            watcher.getAccountService().logout(null);
        }
        IMAccount account = IMManager.getInstance().getAccount();
        if (account != null) {
            account.getAccountService().logout(null);
        }
        server.stop();
        System.clearProperty("wx.http.base");
        System.clearProperty("wx.http.redirect");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** The host interface of WangXinInitService's binder. */
    static WangXinHost host() {
        // Each call builds and creates a new service instance, then casts what its onBind returns
        // to WangXinHost.
        return (WangXinHost) Robolectric.buildService(WangXinInitService.class).create().get().onBind(null);
    }

    /** Runs the main looper, its clock going as time goes, until done, for 20 s at most. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        // Each pass runs 10 ms of main-looper time and sleeps 10 ms of real time, so both posted
        // main-thread tasks and background threads make progress. done is checked once more after
        // the loop, so a condition that turns true on the last pass still passes; after 20 s the
        // assertion fails, naming what.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, done.call());
    }

    /**
     * Bob signs in on his own session and opens his chat with Alice: its messages, as they come
     * (he signs out after the test).
     */
    List<YWMessage> bobWatches() throws Exception {
        watcher = bobSignsIn();
        // This is bob's side of the conversation, addressed to alice's identity under the same
        // appKey.
        MessageSource chat = watcher.getCore().getConversationManager()
                .getConversation(new UserContact(new UserContact.Identity("alice", appKey))).getMessageLoader();
        // an open chat screen listens; without one the conversation drops its in-memory list
        chat.addListener(new SyncListener2() {
            @Override
            public void onInputStatus(byte state) {
            }

            @Override
            public void onItemUpdated() {
            }

            @Override
            public void onItemComing() {
            }
        });
        // Loads at most the 20 latest messages; the listener added above must be in place before
        // this call.
        return chat.loadLatestMessages(20, null);
    }

    IMAccount bobSignsIn() throws Exception {
        // The login callback is null, so success is detected by polling the login state.
        final IMAccount bob = IMClient.getAccount("bob", appKey);
        LoginParams params = LoginParams.create("bob", BOB_TOKEN);
        params.setPwdType(YWPwdType.havana_token);
        bob.getAccountService().login(params, null);
        await("bob's login", () -> bob.getLoginState() == YWLoginState.success);
        return bob;
    }

    /**
     * Bob signs in on his own session, sends each message to Alice (waiting for each) and signs out.
     * The kinds that the chat screen never sends itself but a shop's system does (system notice -1,
     * goods card 9, template 65) go straight through his channel; the others through his chat.
     */
    void bobSends(YWMessage... messages) throws Exception {
        final IMAccount bob = bobSignsIn();
        try {
            ChatConversation chat = bob.getCore().getConversationManager()
                    .getConversation(new UserContact(new UserContact.Identity("alice", appKey)));
            for (final YWMessage m : messages) {
                final List<Object> answer = new ArrayList<Object>();
                // Sub types -1, 9 and 65 go through the channel path; every other sub type goes
                // through the chat's sender.
                if (m.getSubType() == -1 || m.getSubType() == 9 || m.getSubType() == 65) {
                    SocketChannel.getInstance().sendP2PMessage(bob.getCore().getChannelAccount(), new IWxCallback() {
                        @Override
                        public void onSuccess(Object... result) {
                            answer.add(result);
                        }

                        @Override
                        public void onError(int code, String info) {
                            answer.add(code + " " + info);
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    }, (IMsg) m, chat.getConversationId(), 30);
                    // onSuccess stores its varargs as an Object[], while onError stores a String,
                    // so the instanceof check tells the two apart and the failure message shows
                    // the error code.
                    await("sent " + m.getSubType(), () -> !answer.isEmpty());
                    assertTrue("sent " + m.getSubType() + ": " + answer, answer.get(0) instanceof Object[]);
                } else {
                    // This path has no callback; it waits until the message's own send state
                    // reaches sended.
                    chat.getMessageSender().send(m, 30, null);
                    await("sent " + m.getSubType(), () -> m.getHasSend() == YWMessageType.SendState.sended);
                }
            }
        } finally {
            // The logout runs in finally, so bob's session ends even when a send fails or times
            // out.
            bob.getAccountService().logout(null);
        }
    }

    /** Alice signs in as the host does, then her chat with Bob opens; waits for the history rows. */
    WXMessageActivity openChatWithBob(Intent intent, int rows) throws Exception {
        // Signs alice in the way the host does, through the service binder's setup; login is
        // confirmed by polling isLoginSuccess.
        host().setup(app, "alice", ALICE_TOKEN);
        await("alice's login", () -> IMManager.getInstance().isLoginSuccess());
        // The extras name bob as the peer the screen opens for.
        intent.setClass(app, WXMessageActivity.class).putExtra("userId", "bob").putExtra("userNick", "bob");
        // ActivityController.setup drives the activity through create, start and resume, so the
        // list and its adapter are built.
        controller = Robolectric.buildActivity(WXMessageActivity.class, intent).setup();
        final WXMessageActivity activity = controller.get();
        // The check uses >= rows, so history left from earlier is allowed; the null checks cover
        // the list and adapter not existing yet.
        await(rows + " rows", () -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() >= rows);
        return activity;
    }

    static int rows(WXMessageActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    static RecyclerView list(WXMessageActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.wx_msg_list);
    }

    /** Lays the screen out at its size and returns the on-screen view of the row at position. */
    static View row(WXMessageActivity activity, int position) {
        RecyclerView list = list(activity);
        // Scrolling, then laying out, attaches the row's holder; if the position is still not on
        // screen, the result is null.
        list.scrollToPosition(position);
        layout(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static void layout(WXMessageActivity activity) {
        // Idling first runs pending main-thread work, such as adapter updates; the decor is then
        // measured exactly at display size. For example, 360dp at hdpi (1.5x) gives a width of 540
        // px.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
    }

    /**
     * What a view tree shows: each visible text a line, an input as [input: text], and a picture as
     * [image view-id].
     */
    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        shown(v, sb, "");
        return sb.toString();
    }

    private static void shown(View v, StringBuilder sb, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because EditText is a TextView. A TextView with empty
        // text adds nothing. An ImageView counts only once it has a drawable and a width, that is,
        // after layout.
        if (v instanceof EditText) {
            sb.append(indent).append("[input: ").append(((EditText) v).getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(indent).append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getWidth() > 0) {
            // A view with no id prints as "[image]"; otherwise it prints its resource entry name,
            // such as left_user_icon.
            sb.append(indent).append(v.getId() == View.NO_ID ? "[image]"
                    : "[image " + v.getResources().getResourceEntryName(v.getId()) + "]").append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Only the children of a RecyclerView get two more spaces of indent, so each list row
            // stands apart in the dump.
            String inner = v instanceof RecyclerView ? indent + "  " : indent;
            for (int i = 0; i < g.getChildCount(); i++) {
                shown(g.getChildAt(i), sb, inner);
            }
        }
    }

    /** Draws the laid-out screen into a PNG file. */
    static File screenshot(WXMessageActivity activity, String name) throws Exception {
        layout(activity);
        View decor = activity.getWindow().getDecorView();
        // The layout just done gives the decor a nonzero size, which createBitmap needs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, under target, which mkdirs creates if it
        // is missing.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The test fails if compress reports failure, and the stream is closed either way.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        } finally {
            out.close();
        }
        return file;
    }
}

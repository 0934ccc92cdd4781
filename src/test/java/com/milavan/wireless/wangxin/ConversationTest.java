package com.milavan.wireless.wangxin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType.SendState;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;
import com.milavan.wireless.wangxin.message.WXMessageActivity;
import com.milavan.wireless.wangxin.rn.HybridWangXinApi;
import com.milavan.wireless.wangxin.rn.WXConversationModel.HybridConversation;
import com.milavan.wireless.wangxin.rn.WXMessageModel.HybridMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ImServer;
import unnamed.ChatConversation;
import unnamed.ChatMessageLoader;
import unnamed.ChatPresenter;
import unnamed.IMAccount;
import unnamed.IMClient;
import unnamed.IMManager;
import unnamed.LoginParams;
import unnamed.MessageFactory;
import unnamed.MessageUpdateCallbacks;
import unnamed.StringSetCache;
import unnamed.TimeLineManager;
import unnamed.TribeAtMessageManager;
import unnamed.UserContact;
import unnamed.WangXinHost;

import static com.milavan.wireless.wangxin.ServerTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Against the IM server stand-in: bob's messages reach alice's host (MESSAGE_NEW, the conversation
 * list with read and delete), her chat's history comes back from the server, and her replies are
 * sent, failed while the server is down and resent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private static final String BOB = "cnhhupanbob";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String appKey = IMManager.getInstance().getAppKey();
    private final List<YWMessage> news = new ArrayList<YWMessage>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            news.addAll((List<YWMessage>) intent.getSerializableExtra("NewMessage"));
        }
    };
    private ImServer server;
    private WangXinHost host;
    private HybridWangXinApi api;
    private IMAccount bob;

    @Before
    public void aliceAndBobSignIn() throws Exception {
        freshStart();
        server = ImServer.start();
        host = ServerTestBase.host();
        host.setup(app, "alice", ServerTestBase.ALICE_TOKEN);
        api = host.newHybridWangXinApi();
        api.registerWXListener(listener);
        bob = IMClient.getAccount("bob", appKey);
        LoginParams params = LoginParams.create("bob", "bob-token-91c2");
        params.setPwdType(YWPwdType.havana_token);
        bob.getAccountService().login(params, null);
        await("logins", () -> IMManager.getInstance().isLoginSuccess() && bob.getLoginState() == YWLoginState.success);
    }

    /**
     * Each test is a new start of the app (a new Application), but this JVM keeps the process-wide
     * caches of earlier ones: the client's accounts (bound to an earlier Application, its files and
     * providers), the chats known to have more history on the server and the time spans of history
     * already fetched. They go, as at a start.
     */
    private static void freshStart() throws Exception {
        Field accounts = IMClient.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        ((Map<?, ?>) accounts.get(null)).clear();
        StringSetCache.clearAll();
        ReflectionHelpers.<Map<?, ?>>getStaticField(TimeLineManager.class, "instanceMap").clear();
    }

    @After
    public void signOut() {
        api.unRegisterWXListener();
        bob.getAccountService().logout(null);
        IMManager.getInstance().getAccount().getAccountService().logout(null);
        server.stop();
    }

    private ChatConversation chat(IMAccount of, String with) {
        return of.getCore().getConversationManager().getConversation(new UserContact(new UserContact.Identity(with, appKey)));
    }

    /** Sends (or resends) message as the chat screen does (ChatPresenter); the callback's answers go to answers. */
    private static YWMessage send(ChatConversation chat, YWMessage message, final List<String> answers) {
        new ChatPresenter(null, chat.getMessageSender()).sendMessage(message, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                answers.add("sent");
            }

            @Override
            public void onError(int code, String info) {
                answers.add("error " + code);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        return message;
    }

    private void bobSends(String... texts) throws Exception {
        for (String text : texts) {
            final YWMessage m = send(chat(bob, "alice"), MessageFactory.createTextMessage(text), new ArrayList<String>());
            await("bob's message sent", () -> m.getHasSend() == SendState.sended);
        }
        await("alice got them", () -> news.size() == texts.length);
    }

    /** The host's conversation list, as getConversationList answers it. */
    private List<HybridConversation> conversations() throws Exception {
        final List<List<HybridConversation>> answer = new ArrayList<List<HybridConversation>>();
        api.getConversationList(new HybridWangXinApi.IConversationCallback() {
            @Override
            public void onConversationListReady(List<HybridConversation> conversations) {
                answer.add(conversations);
            }

            @Override
            public void onConversationNoData() {
                answer.add(new ArrayList<HybridConversation>());
            }
        });
        await("conversation list", () -> !answer.isEmpty());
        return answer.get(0);
    }

    private static String contents(List<YWMessage> messages) {
        StringBuilder sb = new StringBuilder();
        for (YWMessage m : messages) {
            sb.append(' ').append(m.getContent());
        }
        return sb.toString().trim();
    }

    /** "m" + from .. "m" + to, space separated. */
    private static String range(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(" m").append(i);
        }
        return sb.toString().trim();
    }

    @Test
    public void hostHearsOfBobsMessages() throws Exception {
        api.unRegisterWXListener(); // the host stops listening and listens again
        api.registerWXListener(listener);
        bobSends("Hi Alice", "Tea tonight?");
        List<HybridMessage> got = api.getHybridMessages((Serializable) news);
        assertEquals(2, got.size());
        assertEquals("Hi Alice", got.get(0).content);
        assertEquals("Tea tonight?", got.get(1).content);
        assertEquals("bob", got.get(1).senderName);
    }

    @Test
    public void conversationListShowsBobWithTwoUnread() throws Exception {
        bobSends("Hi Alice", "Tea tonight?");
        List<HybridConversation> list = conversations();
        assertEquals(1, list.size());
        assertEquals(BOB, list.get(0).conversationId);
        assertEquals("Bob", list.get(0).displayName);
        assertEquals(2, list.get(0).unreadCount);
        assertEquals("Tea tonight?", list.get(0).desc);
    }

    @Test
    public void markConversationAsReadClearsTheUnread() throws Exception {
        bobSends("Hi Alice", "Tea tonight?");
        api.markConversationAsRead(BOB);
        await("read", () -> IMManager.getInstance().getTribeService().getCount() == 0);
        assertEquals(0, conversations().get(0).unreadCount);
    }

    @Test
    public void deleteConversationRemovesIt() throws Exception {
        bobSends("Hi Alice", "Tea tonight?");
        api.deleteConversation(BOB);
        assertTrue(conversations().isEmpty());
    }

    /** She signs out, her local data goes once her queued writes have landed, and she signs in again. */
    private void signInAgainWithHerDataCleared() throws Exception {
        IMManager.getInstance().getAccount().getAccountService().logout(null);
        await("signed out", () -> !IMManager.getInstance().isLoginSuccess());
        CountDownLatch written = new CountDownLatch(1); // her queued writes land before her data goes
        HandlerInstance.getInstance().post(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        assertTrue(app.deleteDatabase(IMManager.getInstance().getAccount().getUserId()));
        host.setup(app, "alice", ServerTestBase.ALICE_TOKEN);
        await("signed in", () -> IMManager.getInstance().isLoginSuccess());
    }

    @Test
    public void herChatShowsTheServersHistoryAfterHerDataIsCleared() throws Exception {
        bobSends(range(0, 24).split(" "));
        signInAgainWithHerDataCleared();

        ChatMessageLoader loader = new ChatMessageLoader("bob", null);
        final List<String> updates = new ArrayList<String>();
        loader.setListener(new MessageUpdateCallbacks.MessageUpdateListener() {
            @Override
            public void updateLatestWXMessages() {
                updates.add("latest");
            }

            @Override
            public void updateOriginalWXMessages(boolean more) {
                updates.add("older " + more);
            }
        });
        List<YWMessage> shown = loader.loadHistory(10);
        await("latest page", () -> updates.equals(Arrays.asList("latest")));
        assertEquals(range(15, 24), contents(shown));
        for (String older : new String[]{"m5", "m0"}) {
            updates.clear();
            loader.loadOriginalMessages();
            await("older page", () -> updates.equals(Arrays.asList("older true")));
            assertEquals(older, shown.get(0).getContent());
        }
        assertEquals(range(0, 24), contents(shown));
        updates.clear();
        loader.loadOriginalMessages();
        await("history exhausted", () -> updates.equals(Arrays.asList("older false")));
        assertEquals(range(0, 24), contents(shown));

        IMManager.getInstance().getAccount().getAccountService().logout(null); // her PC alone gets m25
        await("signed out", () -> !IMManager.getInstance().isLoginSuccess());
        try (Socket pc = ServerTestBase.pcLogin("alice", ServerTestBase.ALICE_TOKEN)) {
            Thread.sleep(1000); // in a later second than m24: the server's read time counts seconds
            final YWMessage m25 = send(chat(bob, "alice"), MessageFactory.createTextMessage("m25"), new ArrayList<String>());
            await("m25 sent", () -> m25.getHasSend() == SendState.sended);
        }
        host.setup(app, "alice", ServerTestBase.ALICE_TOKEN);
        await("signed in", () -> IMManager.getInstance().isLoginSuccess());
        List<YWMessage> reopened = new ChatMessageLoader("bob", null).loadHistory(10);
        await("m25 shown", () -> contents(reopened).endsWith("m24 m25"));
    }

    @Test
    public void olderHistoryPulledDownOnHerChatShowsAboveTheRowsOnScreen() throws Exception {
        bobSends(range(0, 31).split(" "));
        app.getSharedPreferences("runtime", Context.MODE_PRIVATE).edit().putString("nickName", "alice")
                .putString("token", ServerTestBase.ALICE_TOKEN).putString("userId", "alice").commit(); // the host's session
        signInAgainWithHerDataCleared();
        Intent intent = new Intent(app, WXMessageActivity.class).putExtra("userId", "bob").putExtra("userNick", "bob");
        ActivityController<WXMessageActivity> screen = Robolectric.buildActivity(WXMessageActivity.class, intent).setup();
        final WXMessageActivity activity = screen.get();
        await("the latest 30", () -> ChatTestBase.list(activity).getAdapter() != null && ChatTestBase.rows(activity) == 30);
        ChatTestBase.list(activity).scrollToPosition(0);
        ChatTestBase.layout(activity);

        // she pulls down at the top of the list
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.wx_msg_sfl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        await("the 2 older", () -> ChatTestBase.rows(activity) == 32);
        ChatTestBase.layout(activity);
        RecyclerView list = ChatTestBase.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals("m" + list.getChildAdapterPosition(row) + "\n", ChatTestBase.shown(row).replaceAll("(?m)^\\[image.*\\]\n", ""));
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void aBatchEndingInACardUpdateReachesTheHost() throws Exception {
        batchEndingInACardReachesTheHost("update");
    }

    @Test
    public void aBatchEndingInACardOfAnotherOpTypeReachesTheHost() throws Exception {
        batchEndingInACardReachesTheHost("delete"); // neither add nor update: the card converts to no message
    }

    /** Bob sends a text, then a dynamic card (sub type 112) of opType; the batch reaches the host. */
    private void batchEndingInACardReachesTheHost(String opType) throws Exception {
        IMManager.getInstance().getAccount().getAccountService().logout(null);
        await("signed out", () -> !IMManager.getInstance().isLoginSuccess());
        YWMessage card = ChatScreenTest.typed(112, "{\"bizType\":\"order\",\"bizUuid\":\"o1\","
                + "\"opType\":\"" + opType + "\"}");
        for (YWMessage m : new YWMessage[]{MessageFactory.createTextMessage("Hi Alice"), card}) {
            send(chat(bob, "alice"), m, new ArrayList<String>());
            await("bob's message sent", () -> m.getHasSend() == SendState.sended);
        }
        IMChannel.DEBUG = true; // dynamic cards are on in the channel's debug mode only
        host.setup(app, "alice", ServerTestBase.ALICE_TOKEN); // her offline messages come as one batch
        await("the host hears of it", () -> !news.isEmpty());
        assertEquals("Hi Alice", news.get(0).getContent());
    }

    @Test
    public void herReplyReachesBobAndIsSent() throws Exception {
        List<String> answers = new ArrayList<String>();
        final YWMessage reply = send(chat(IMManager.getInstance().getAccount(), "bob"), MessageFactory.createTextMessage("Hello Bob"), answers);
        await("sent", () -> reply.getHasSend() == SendState.sended && !answers.isEmpty());
        assertEquals("[sent]", answers.toString());
        ChatConversation bobsChat = chat(bob, "alice");
        await("bob got it", () -> bobsChat.getLastMessage() != null && "Hello Bob".equals(bobsChat.getLastMessage().getContent()));
        assertEquals(1, bobsChat.getUnreadCount());
        assertEquals(0, conversations().get(0).unreadCount); // her own message is no unread one for her
    }

    @Test
    public void herTribesAtMessagesGetTheirReadCountsThoughHerChatWithBobOpensToo() throws Exception {
        final List<Object> answers = new ArrayList<Object>();
        IWxCallback into = new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                answers.add(result[0]);
            }

            @Override
            public void onError(int code, String info) {
                answers.add("error " + code);
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        MessageItem mention = new MessageItem(4242L); // bob @s her in their tribe (1001 in the seed)
        mention.setAuthorId(BOB);
        mention.setContent("@Alice tea?");
        SocketChannel.getInstance().sendTribeMessage(bob.getCore().getChannelAccount(), into, 1001, mention, 30);
        await("sent to the tribe", () -> answers.size() == 1);
        Account alice = IMManager.getInstance().getAccount().getCore();
        SocketChannel.getInstance().reqSetMsgReaded(alice.getChannelAccount(), Arrays.<IMsg>asList(mention), into); // read on her PC
        await("marked read", () -> answers.size() == 2);
        TribeAtMessageManager team = new TribeAtMessageManager(app, alice, "tribe1001", YWConversationType.Tribe, 1001);
        new TribeAtMessageManager(app, alice, BOB, YWConversationType.P2P, 0); // her chat with Bob opens too
        long now = alice.getServerTime() / 1000;
        ReflectionHelpers.callInstanceMethod(team, "fetchAtMessages", ClassParameter.from(long.class, now),
                ClassParameter.from(long.class, now - 604800L), ClassParameter.from(IWxCallback.class, into), ClassParameter.from(int.class, 20));
        await("read counts", () -> answers.size() == 3);
        assertTrue(((MessageItem) ((List<?>) answers.get(2)).get(0)).isAtMsgHasRead());
    }

    @Test
    public void sendFailsWhileTheServerIsDownAndResendSucceeds() throws Exception {
        server.stop();
        List<String> answers = new ArrayList<String>();
        ChatConversation chat = chat(IMManager.getInstance().getAccount(), "bob");
        final YWMessage reply = send(chat, MessageFactory.createTextMessage("Still there?"), answers);
        await("failed", () -> reply.getHasSend() == SendState.failed && !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("error"));

        server = ImServer.start();
        await("signed in again", () -> IMManager.getInstance().isLoginSuccess() && bob.getLoginState() == YWLoginState.success);
        answers.clear();
        send(chat, reply, answers);
        await("resent", () -> reply.getHasSend() == SendState.sended && !answers.isEmpty());
        assertEquals("[sent]", answers.toString());
        ChatConversation bobsChat = chat(bob, "alice");
        await("bob got it", () -> bobsChat.getLastMessage() != null && "Still there?".equals(bobsChat.getLastMessage().getContent()));
    }
}

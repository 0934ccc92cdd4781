/*
 * Robolectric tests that seed an account's database through ContentProviderHelper and read the
 * rows back through the account's contact service and a chat's message loader. Loader calls answer
 * asynchronously: into turns each answer into an array appended to a shared list, and await runs
 * the main looper until one arrives. Each call must be awaited before the next, so answers are
 * consumed in order. storeHistory seeds the chat tests, while the list tests insert conversation
 * rows directly and check ordering, pinning, filtering and the unread total.
 */
package unnamed;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What is stored in an account's database through ContentProviderHelper comes back through the
 * account's conversation manager: the conversation list page by page, and a chat's history newest
 * first, a page at a time, through ChatConversation's message loader (no roaming server here, so
 * the cloud loader falls back to the local store).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationPagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same key names the accounts opened with IMClient.getAccount and builds the owner ids
     * given to makeFullUserId, so rows inserted for a name are the ones that name's account later
     * reads.
     */
    private final String appKey = IMManager.getInstance().getAppKey();

    /** Runs the main looper until the callback has answered (at most 20 s); its answer. */
    private static Object[] await(List<Object[]> answers) throws InterruptedException {
        // Polls rather than blocks: idle runs whatever has been posted to the main looper, and the
        // short sleep gives other threads time to post their answer.
        long end = System.currentTimeMillis() + 20000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no answer in time", answers.isEmpty());
        // Removing the head makes answers first in, first out, so a later await never sees an
        // earlier call's answer.
        return answers.remove(0);
    }

    /**
     * onSuccess stores its varargs, so element 0 is the first result; onError stores one string,
     * which makes the list cast or the null check in the calling test fail instead of passing
     * quietly.
     */
    private static IWxCallback into(final List<Object[]> answers) {
        return new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                answers.add(result);
            }

            @Override
            public void onError(int code, String info) {
                answers.add(new Object[]{"error " + code + " " + info});
            }

            @Override
            public void onProgress(int progress) {
            }
        };
    }

    /**
     * Keeps list order, so comparisons also check ordering; the trim drops the trailing space, and
     * an empty list gives an empty string.
     */
    private static String contents(List<? extends YWMessage> list) {
        StringBuilder sb = new StringBuilder();
        for (YWMessage m : list) {
            sb.append(m.getContent()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Both ends are inclusive: range(5, 14) is "m5 m6 ... m14", ten items, and from greater than
     * to gives an empty string.
     */
    private static String range(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append('m').append(i).append(' ');
        }
        return sb.toString().trim();
    }

    /** Stores the chat's m0..m24 a minute apart (m13..m16 in one second), and another chat's message. */
    private void storeHistory(Account account, String conversationId) {
        // Seconds an hour back, so even m24 at base + 1440 s lies in the past.
        long base = System.currentTimeMillis() / 1000 - 3600;
        List<ChatItem> stored = new ArrayList<ChatItem>();
        for (int i = 0; i < 25; i++) {
            Message m = new Message();
            m.setMsgId(1000 + i);
            m.setConversationId(conversationId);
            // Even messages are sent by the account and odd ones by the peer, so pages mix both
            // directions.
            m.setAuthorId(i % 2 == 0 ? account.getLid() : conversationId);
            m.setContent("m" + i);
            // m13..m16 share one second, across the boundary of the first page
            long time = i >= 13 && i <= 16 ? base + 13 * 60 : base + i * 60;
            m.setTime(time);
            m.setMillisecondTime(time * 1000);
            stored.add(m);
        }
        // Its time, base + 840, falls inside the chat's span, so it would land inside a page if
        // the query ignored the conversation.
        Message other = new Message();
        other.setMsgId(5000);
        other.setConversationId("cnhhupanother");
        other.setAuthorId("cnhhupanother");
        other.setContent("not this chat");
        other.setTime(base + 14 * 60);
        stored.add(other);
        ContentProviderHelper.insertModels(app, ImDatabaseTables.MessageContract.CONTENT_URI, account.getLid(), stored, true);
    }

    @Test
    public void historyComesBackNewestFirstInPages() throws Exception {
        Account account = IMClient.getAccount("pager1", appKey).getCore();
        ChatConversation cvs = account.getConversationManager()
                .getConversation(new UserContact(new UserContact.Identity("peer1", appKey)));
        storeHistory(account, cvs.getConversationId());

        List<Object[]> answers = new ArrayList<Object[]>();
        MessageSource loader = cvs.getMessageLoader();
        List<YWMessage> shown = loader.loadLatestMessages(10, into(answers));
        List<YWMessage> page = (List<YWMessage>) await(answers)[0];
        // The ten newest are m15..m24, so the page edge cuts the same-second group between m14 and
        // m15; the next page must begin at m14 with no repeat or gap.
        assertEquals(range(15, 24), contents(page));
        assertEquals(range(15, 24), contents(shown));

        loader.loadMoreMessages(into(answers));
        page = (List<YWMessage>) await(answers)[0];
        assertEquals(range(5, 14), contents(page));
        assertEquals(range(5, 24), contents(shown));

        loader.loadMoreMessages(into(answers));
        page = (List<YWMessage>) await(answers)[0];
        // Only five messages remain, so the last page is short.
        assertEquals(range(0, 4), contents(page));

        // history exhausted: the answer carries no page (ChatMessageLoader: no original messages)
        loader.loadMoreMessages(into(answers));
        // The answer array is still delivered, with null in place of a page.
        assertNull(await(answers)[0]);
        assertEquals(range(0, 24), contents(shown));
    }

    @Test
    public void localHistoryKeepsOneSecondsMessagesAcrossPages() throws Exception {
        // The row is stored under pager3's full id before its account is opened, so the contact
        // service finds it as its first conversation.
        ContentValues row = new ContentValues();
        row.put("conversationId", "custom3");
        row.put("type", YWConversationType.Custom.getValue());
        row.put("unReadCount", 0);
        ContentProviderHelper.insertValues(app, ConversationContract.ConversationColumns.CONTENT_URI,
                ContactNameUtils.makeFullUserId(appKey, "pager3"), new ContentValues[]{row}, true);
        IMAccount account = IMClient.getAccount("pager3", appKey);
        // a custom conversation has no cloud history: MessageList pages the local store
        ChatConversation cvs = (ChatConversation) account.getContactService().getConversations().get(0);
        storeHistory(account.getCore(), cvs.getConversationId());

        List<Object[]> answers = new ArrayList<Object[]>();
        List<YWMessage> shown = cvs.getMessageLoader().loadLatestMessages(10, into(answers));
        // Only completion matters here; the checks use the live list.
        await(answers);
        assertEquals(range(15, 24), contents(shown));
        cvs.getMessageLoader().loadMoreMessages(into(answers));
        await(answers);
        assertEquals(range(5, 24), contents(shown));
    }

    @Test
    public void conversationListIsReadPastItsFirstPage() throws Exception {
        String lid = ContactNameUtils.makeFullUserId(appKey, "pager2");
        long base = System.currentTimeMillis() / 1000 - 86400;
        ContentValues[] rows = new ContentValues[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("conversationId", "cnhhupanc" + i);
            rows[i].put("convName", "c" + i);
            rows[i].put("type", YWConversationType.P2P.getValue());
            // Rows are a minute apart, so row 24 is the newest and row 0 the oldest.
            rows[i].put("messageTime", base + i * 60);
            rows[i].put("unReadCount", i % 3);
        }
        // A pinned row comes first regardless of time; the rest follow newest first, so position i
        // holds c(25 - i): c24, c23 and so on down to c1.
        rows[0].put("top", base); // the oldest one is pinned
        ContentProviderHelper.insertValues(app, ConversationContract.ConversationColumns.CONTENT_URI, lid, rows, true);

        IMAccount account = IMClient.getAccount("pager2", appKey);
        List<Conversation> list = account.getContactService().getConversations();
        assertEquals(25, list.size());
        assertEquals("cnhhupanc0", list.get(0).getConversationId());
        for (int i = 1; i < 25; i++) {
            assertEquals("cnhhupanc" + (25 - i), list.get(i).getConversationId());
        }
        assertTrue(list.get(0).isTop());
        // The expected total is the sum of i % 3 for i = 0..24: eight full cycles of 0 + 1 + 2
        // give 24, and i = 24 adds 0.
        int unread = 0;
        for (int i = 0; i < 25; i++) {
            unread += i % 3;
        }
        assertEquals(unread, account.getContactService().getCount());
    }

    @Test
    public void conversationListIsReadPastAPageOfUnshownRows() throws Exception {
        String lid = ContactNameUtils.makeFullUserId(appKey, "pager4");
        long base = System.currentTimeMillis() / 1000 - 86400;
        ContentValues[] rows = new ContentValues[25];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("conversationId", "cnhhupanu" + i);
            // the newest 20 rows are of a type the list does not show
            rows[i].put("type", i < 5 ? YWConversationType.P2P.getValue() : 99);
            rows[i].put("messageTime", base + i * 60);
            rows[i].put("unReadCount", 0);
        }
        // and the newest is a tribe's, which only the tribe plugin (not installed here) lists
        rows[24].put("conversationId", "tribe1001");
        rows[24].put("type", YWConversationType.Tribe.getValue());
        // Only rows 0..4 are P2P, and they are the oldest, so a read that stopped after a page of
        // the newest rows would find nothing to show.
        ContentProviderHelper.insertValues(app, ConversationContract.ConversationColumns.CONTENT_URI, lid, rows, true);

        List<Conversation> list = IMClient.getAccount("pager4", appKey).getContactService().getConversations();
        // The type-99 rows and the tribe row are all left out, and the five visible ones appear
        // newest first, from cnhhupanu4 down to cnhhupanu0.
        assertEquals(5, list.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("cnhhupanu" + (4 - i), list.get(i).getConversationId());
        }
    }
}

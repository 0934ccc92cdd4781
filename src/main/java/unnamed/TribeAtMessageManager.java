/*
 * Stores a tribe's @-messages fetched from the server in the at-messages table and keeps their
 * read counts in step with the server. A fetch runs fetchAtMessages, then SyncCallback on the
 * worker handler, then persistMessages and processAtMessages, which match rows in the table and
 * write new ones. Next come checkAtMsgReadStatus and AtMsgCallback, which update rows and post the
 * result to the main thread. A static refreshGeneration counter tags requests, timeouts and local
 * loads; AtMsgCallback.onSuccess and LoadMessagesTask deliver only while their tag still equals
 * the current value. A single TimeoutRunnable on the UI handler fires after 10000 ms unless a
 * server response or local load removes it first, and then falls back to a LoadMessagesTask.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.WxThreadHandler;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.util.ut.UTWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a tribe's @-messages in the at-messages table and syncs their read state. Every
 * constructor overwrites the static context, account id and ego account, so the static helpers
 * always use the most recently built instance's values; the tribe id is passed to them.
 */
public class TribeAtMessageManager extends BaseConversation implements RoamingSyncService{
    /**
     * Page size passed to every fetch and local load; the five-argument constructor sets it to 20,
     * while the (Context, Account) constructor leaves it at 0.
     */
    int mMsgCount;
    /**
     * Sync position: SyncRunnable sets it to server time divided by 1000, and LoadMessagesTask
     * overwrites it with the time of the first loaded message.
     */
    long lastSyncTime;
    /**
     * isBusy and hasMore are read by SyncRunnable to decide whether a network path may be taken.
     */
    boolean isBusy = false;
    boolean hasMore = true;
    /**
     * Messages to put in front of the next fetched page before its read-status check; SyncCallback
     * sets it back to null after using it.
     */
    private List<Message> pendingAtMessages;
    /**
     * Static, so every instance shares one counter; refreshes, timeouts and delivered local loads
     * each increment it.
     */
    private static int refreshGeneration = 0;
    /**
     * Paging key from the last non-empty server page, sent with the next syncTribeAtMessage
     * request.
     */
    private String mNextKey = null;
    /**
     * Passed as the pending-message list when LoadMessagesTask calls loadMessagesWithCallback.
     */
    private List<YWMessage> messageBuffer = new ArrayList<YWMessage>();
    /**
     * One reusable runnable: scheduleTimeout swaps the action it runs and re-posts it, and
     * removeCallbacks on it cancels a pending timeout.
     */
    private TimeoutRunnable timeoutAction = new TimeoutRunnable();
    /**
     * Subtracted from SystemClock.elapsedRealtime() to report the request duration in the
     * analytics events.
     */
    private long requestStartTime = 0L;
    /**
     * Callback from the latest fetchAtMessages call; LoadMessagesTask loads nothing while it is
     * null.
     */
    private IWxCallback resultCallback;
    private MessageConverter messageConverter;
    /**
     * AtMsgCallback reads sContext and accountLid when it updates rows, and checkAtMsgReadStatus
     * returns early while egoAccount is null.
     */
    private static Context sContext;
    private static String accountLid;
    private static EgoAccount egoAccount;
    /**
     * When true, SyncCallback takes the merge path even with no pending messages, then resets it
     * to false.
     */
    private boolean needsRefresh = false;
    /**
     * SyncCallback does its parsing and database work on this handler, while user callbacks and
     * timeouts go through mUIHandler on the main looper.
     */
    private Handler workerHandler = WxThreadHandler.getInstance().getHandler();
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * mMsgCount stays 0 and maxTime is left as the superclass set it.
     */
    public TribeAtMessageManager(Context context, Account account) {
        super(context, account);
        this.messageConverter = MessageConverter.getInstance(account.getLid());
        egoAccount = mEgoAccount;
        TribeAtMessageManager.sContext = context;
        TribeAtMessageManager.accountLid = account.getLid();
    }

    public TribeAtMessageManager(Context context, Account account, String conversationId, YWConversationType conversationType, long maxTime, int msgCount) {
        super(context, account, conversationId, conversationType, maxTime);
        // maxTime is only reassigned for Tribe and HJTribe conversations. Other types keep
        // whatever the superclass set. maxTime doubles as the tribe id passed to the read-status
        // request and to updateReadStatus.
        if (this.conversationType == YWConversationType.Tribe || this.conversationType == YWConversationType.HJTribe)
            this.maxTime = maxTime;
        this.messageConverter = MessageConverter.getInstance(account.getLid());
        this.mMsgCount = msgCount;
        egoAccount = mEgoAccount;
        TribeAtMessageManager.sContext = context;
        TribeAtMessageManager.accountLid = account.getLid();
    }

    public TribeAtMessageManager(Context context, Account account, String conversationId, YWConversationType conversationType, long maxTime) {
        // Uses a page size of 20.
        this(context, account, conversationId, conversationType, maxTime, 20);
    }

    @Override
    public void syncMessages(IWxCallback resultCallback, MessageLoader loader,
                             List<YWMessage> pendingMessages, boolean toBottom, String scrollToSID,
                             boolean removeDuplication, boolean deleteOnExistFailure, boolean ignoreMaxTime,
                             boolean countText) {
    }

    @Override
    protected List<Message> loadConversationMessages(final long startTime, final List<Message> pendingMsgs, final int maxTime) {
        return null;
    }

    @Override
    protected List<Message> loadOlderMessages(int count, boolean older, boolean removeDuplication) {
        // Ignores older and removeDuplication and returns the superclass's most recent count
        // messages.
        return super.loadRecentMessages(count);
    }

    @Override
    protected List<Message> loadMessagesWithCallback(IWxCallback resultCallback, List<YWMessage> pendingMessages, int count) {
        // Removing timeoutAction after the load means a local result cancels the pending 10000 ms
        // fallback.
        List<Message> messages = super.loadMessagesWithCallback(resultCallback, pendingMessages, count);
        mUIHandler.removeCallbacks(timeoutAction);
        return messages;
    }

    @Override
    protected String resolveAuthorName(String authorId, String authorName) {
        return super.resolveAuthorName(authorId, authorName);
    }

    @Override
    protected void updateMessage(Message message) {
        super.updateMessage(message);
    }

    @Override
    protected void clear() {
        super.clear();
    }

    @Override
    public void release() {
        WxLog.d("CloudAtMessageManager@tribe", "recycleManager, mPNotify = null");
    }

    @Override
    public void fetchTimeLine(long startTime, long endTime, int count, IWxCallback resultCallback) {
        throw new WXRuntimeException("not impl");
    }

    void fetchAtMessages(long startTime, long endTime, IWxCallback resultCallback, int count) {
            // Keeping the callback lets a later timeout's LoadMessagesTask report to the same
            // caller. maxTime is sent as the tribe id, and SyncCallback captures the generation at
            // request time plus the window for failure logging.
            this.resultCallback = resultCallback;
            HttpChannel.getInstance().syncTribeAtMessage(mEgoAccount, maxTime, startTime, endTime, count, mNextKey,false,
                    new SyncCallback(resultCallback, getGeneration(), startTime, endTime));

    }

    /**
     * Runs the @-message pipeline with read-count sync on, then also passes the same raw list to
     * CountingCloudLoader.storeMessages with that flag off.
     */
    public void persistMessages(List<IMsg> messages, String conversationId) {
        List<Message> messages2 = new ArrayList<>();
        if (messages != null && messages.size() > 0)
            for (final IMsg msg : messages) {
                Message message = messageConverter.convertMsg(msg, null);
                if (message != null) {
                    messages2.add(message);
                }
            }
        processAtMessages(messages, mContext, conversationId, mUserId, true, maxTime);
        CountingCloudLoader.storeMessages(messages, mContext, conversationId, mUserId, false, maxTime);
    }

    /**
     * Returns the messages that were not yet in the at-messages table and have a positive at flag,
     * after writing them and starting a read-status request with no user callback. Returns null
     * for null input.
     */
    public static List<Message> processAtMessages(List<IMsg> cloudAtMessages, Context context, String conversationId, String accountLid, boolean syncReadCount, long tribeId) {
        List<Message> atMessages = dedupMessages(cloudAtMessages, context, accountLid, conversationId);

        if (atMessages != null && atMessages.size() > 0) {
            // Builds one selection with a group per message, such as "msgId=5 and
            // conversationId='tribe9' and senderId='u1' or msgId=6 and ...". SQL evaluates AND
            // before OR, so a row matches when it equals any one triple. Values go through
            // sqlEscapeString, and messages with an empty sender, an empty conversation id or
            // msgId 0 get no group.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < atMessages.size(); i++) {
                long msgId = atMessages.get(i).getMsgId();
                String senderId = atMessages.get(i).getAuthorId();
                atMessages.get(i).setConversationId(conversationId);
                atMessages.get(i).setHasSend(YWMessageType.SendState.received);
                String localConversationId = atMessages.get(i).getConversationId();
                if (TextUtils.isEmpty(senderId) || TextUtils.isEmpty(localConversationId) || msgId == 0) {
                    continue;
                }
                if (stringBuilder.length() == 0) {
                    stringBuilder.append("msgId" + "="
                            + msgId + " and ");
                    stringBuilder.append("conversationId" + "="
                            + DatabaseUtils.sqlEscapeString(localConversationId) + " and ");
                    stringBuilder.append("senderId" + "=" + DatabaseUtils.sqlEscapeString(senderId));
                } else {
                    stringBuilder.append(" or " + "msgId" + "="
                            + msgId + " and ");
                    stringBuilder.append("conversationId" + "="
                            + DatabaseUtils.sqlEscapeString(localConversationId) + " and ");
                    stringBuilder.append("senderId" + "="
                            + DatabaseUtils.sqlEscapeString(senderId));
                }
            }
            // The key joins msgId, author id and conversation id as text in the same order used
            // for cursor rows below; for example, 5, "u1" and "tribe9" give "5u1tribe9".
            Map<String, Message> cloudMessageMap = new LinkedHashMap<>(
                    cloudAtMessages.size());
            Iterator<IMsg> cloudAtMessagesIterator = cloudAtMessages.iterator();
            MessageConverter messageConverter = MessageConverter.getInstance(accountLid);
            while (cloudAtMessagesIterator.hasNext()) {
                IMsg cloudMessage = cloudAtMessagesIterator.next();
                if (null == cloudMessage)
                    continue;
                Message message = messageConverter.convertMsg(cloudMessage, cloudMessage.getAuthorName());
                if (message == null) {
                    continue;
                }
                message.setConversationId(conversationId);
                message.setHasSend(YWMessageType.SendState.received);
                long msgID = message.getMsgId();
                String uniqueKey = message.getConversationId();

                cloudMessageMap.put(msgID + message.getAuthorId() + uniqueKey, message);
            }

            Cursor cursor = null;
            try {
                // Every returned row already exists in the table, so its key is removed; what
                // stays in the map has not been stored yet.
                cursor = ContentProviderHelper.query(context, ImDatabaseTables.AtMessagesContract.CONTENT_URI, accountLid, null, stringBuilder.toString(), null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long msgid = cursor.getLong(cursor.getColumnIndex("msgId"));
                            String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                            String localConversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
                            Message existMessage = cloudMessageMap.get(msgid + senderId + localConversationId);
                            if (existMessage != null) {
                                cloudMessageMap.remove(msgid + senderId + localConversationId);
                            }
                            cursor.moveToNext();
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            atMessages = new ArrayList<Message>();
            Iterator<Map.Entry<String, Message>> iterator = cloudMessageMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Message> entry = iterator.next();
                if (entry.getValue() == null) {
                    continue;
                }
                // Only messages whose at flag is positive are kept for writing.
                if (entry.getValue().getAtFlag() > 0) {
                    atMessages.add(entry.getValue());
                }
            }
            if (atMessages != null && atMessages.size() > 0) {
                writeAtMessages(context, atMessages, syncReadCount, accountLid);

                // AtMsgCallback gets a null user callback here, so the answer only updates table
                // rows.
                List<IMsg> localCountMessages = new ArrayList<IMsg>(atMessages);
                checkAtMsgReadStatus(
                        localCountMessages, new AtMsgCallback(
                                localCountMessages, getGeneration(), null, tribeId), tribeId);
            }
        }
         return atMessages;
    }

    private static void writeAtMessages(Context context,
                                        List<Message> find2ProcessingAtMsgs, boolean syncReadCount, String accountLid) {
        // The array has one slot per input message; a null message or one with a non-positive at
        // flag leaves its slot null. Each filled row is marked cloud and carries the "_sqlReplace"
        // flag for replaceValues.
        int count = find2ProcessingAtMsgs.size();
        ContentValues[] valueses = new ContentValues[count];
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Message message = find2ProcessingAtMsgs.get(i);
                if (null == message)
                    continue;
                if (message.getAtFlag() > 0) {
                    message.setCloud(true);
                    valueses[i] = message.getAtMsgContentValues();
                    valueses[i].put("_sqlReplace", true);
                }
            }

            WxLog.d("CloudAtMessageManager@tribe","values length:"+valueses.length);
            ContentProviderHelper.replaceValues(context,ImDatabaseTables.AtMessagesContract.CONTENT_URI, accountLid, valueses);
        }
    }

    /**
     * 更新数据库@消息已阅未读数
     */
    private static void updateReadStatus(Context context, String accoutnLid, List<IMsg> msgList, long tribeId) {
        // A null or empty list returns at once. readState is 1 when the item is marked read, else
        // 0; the counts are written only for MessageItem or Message instances.
        if (msgList == null || msgList.size() == 0)
            return;
        // Rows are matched on the id triple through bound arguments. The default conversation id
        // is built from the tribeId of the request, and Message items supply their own.
        String convId = "tribe" + tribeId;
        for (IMsg msg : msgList) {
            ContentValues values = new ContentValues();
            values.put("readState", msg.isAtMsgHasRead() ? 1 : 0);
            if (msg instanceof MessageItem) {
                values.put("readCount", ((MessageItem) msg).getReadCount());
                values.put("unReadCount", ((MessageItem) msg).getUnreadCount());
            } else if (msg instanceof Message) {
                values.put("readCount", ((Message) msg).getReadCount());
                values.put("unReadCount", ((Message) msg).getUnreadCount());
                // Once a Message item sets convId, later items in the loop keep that value unless
                // another Message replaces it.
                convId = ((Message) msg).getConversationId();
            }

            String whereClause = "msgId=? and conversationId=? and senderId=?";
            String[] whereArgs = new String[]{String.valueOf(msg.getMsgId()), convId, msg.getAuthorId()};

            ContentProviderHelper.updateValue(context, ImDatabaseTables.AtMessagesContract.CONTENT_URI, accoutnLid, whereClause, whereArgs, values);
        }
    }

    /**
     * Converts the cloud list and merges items on msgId plus conversation id; a later item with
     * the same key replaces the earlier value but keeps the first position in the LinkedHashMap.
     * Null or unconvertible items are dropped, and null input returns null.
     */
    private static List<Message> dedupMessages(List<IMsg> cloudAtMessages, Context context, String accountLid, String conversationId) {
        List<Message> messages = null;
        if (cloudAtMessages != null) {
            final MessageConverter messageConverter = MessageConverter.getInstance(accountLid);
            Map<String, Message> messageMap = new LinkedHashMap<String, Message>(
                    cloudAtMessages.size());
            Iterator<IMsg> messages2Iterator = cloudAtMessages.iterator();
            messages = new ArrayList<Message>();
            while (messages2Iterator.hasNext()) {
                IMsg msg = messages2Iterator.next();
                if (null == msg)
                    continue;
                Message message = messageConverter.convertMsg(msg,
                        msg.getAuthorName());
                if (null == message)
                    continue;
                message.setConversationId(conversationId);
                messageMap.put(
                        message.getMsgId() + message.getConversationId(),
                        message);
            }

            Iterator<Map.Entry<String, Message>> messageIter = messageMap.entrySet()
                    .iterator();
            while (messageIter.hasNext()) {
                Message message = messageIter.next().getValue();
                messages.add(message);
            }
        }
        return messages;
    }

    static synchronized int getGeneration() {
        return refreshGeneration;
    }

    final synchronized void incrementGeneration() {
        refreshGeneration++;
    }

    private synchronized void logSyncFailure(final int retCode, final long startTime, final long endTime) {
        // Only writes a debug log, and only when IMChannel.DEBUG is set.
        if (IMChannel.DEBUG) {
            WxLog.d("CloudAtMessageManager@tribe", "漫游消息失败, retCode = " + retCode + ", startTime = " + startTime + ", endTime = " + endTime);
        }

        switch (retCode) {
            default:
                break;
        }

    }

    void scheduleTimeout(final boolean advanceGeneration, final TimeoutAction timeoutAction) {
        // Everything runs in one task posted to the main looper, so the old timeout is removed,
        // the generation is optionally advanced and the timer is re-armed in that order. It fires
        // 10000 ms later unless a response, a local load or another scheduleTimeout removes it.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mUIHandler.removeCallbacks(TribeAtMessageManager.this.timeoutAction);
                if (advanceGeneration) {
                    incrementGeneration();
                }
                TribeAtMessageManager.this.timeoutAction.setAction(timeoutAction);
                mUIHandler.postDelayed(TribeAtMessageManager.this.timeoutAction, 10000);
            }
        });
    }

    /**
     * Receives the server's read-status answer for a list of messages. flag is the generation
     * captured when the request was made, and resultCallback may be null.
     */
    static class AtMsgCallback implements IWxCallback {
        private List<IMsg> msgList;
        private int flag;
        private IWxCallback resultCallback;
        private long tribeId;

        public AtMsgCallback(List<IMsg> list, int flag, IWxCallback callback, long tribeId) {
            this.msgList = list;
            this.flag = flag;
            this.resultCallback = callback;
            this.tribeId = tribeId;
        }

        @Override
        public void onSuccess(final Object... result) {
            JSONObject obj;
            try {
                // Expects result[0] as JSON whose result.msgs entries have uuid, read and unread.
                // Entries whose read plus unread is 0 are skipped, and a message matches an entry
                // when its msgId equals uuid. Direction-1 messages get only the read flag (read ==
                // 1), while direction-0 messages get both counts. Example: {uuid:42, read:3,
                // unread:2} gives a direction-0 message 42 readCount 3 and unreadCount 2, and
                // leaves a direction-1 message 42 unread.
                obj = new JSONObject(result[0].toString());
                JSONArray array = null;
                WxLog.d("CloudAtMessageManager@tribe","result[0].toString():"+result[0].toString());
                if (obj.has("result")) {
                    JSONObject res = obj.getJSONObject("result");
                    if (res.has("msgs")) {
                        array = res.getJSONArray("msgs");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject re = array.getJSONObject(i);
                            if ((re.getInt("read") + re.getInt("unread")) != 0) {
                                for (IMsg msg : msgList) {
                                    if (msg.getDirection() == 1) {
                                        if (msg.getMsgId() == re.getLong("uuid")) {
                                            if (re.getInt("read") == 1) {
                                                msg.setAtMsgHasRead(true);
                                            } else {
                                                msg.setAtMsgHasRead(false);
                                            }
                                        }
                                    }
                                    if (msg.getDirection() == 0) {
                                        if (msg.getMsgId() == re.getLong("uuid")) {
                                            if (msg instanceof MessageItem) {
                                                ((MessageItem) msg).setReadCount(re.getInt("read"));
                                                ((MessageItem) msg).setUnreadCount(re.getInt("unread"));
                                            }
                                            if (msg instanceof Message) {
                                                ((Message) msg).setReadCount(re.getInt("read"));
                                                ((Message) msg).setUnreadCount(re.getInt("unread"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Rows are updated only if the server returned at least one entry. The user
                // callback is posted only if no refresh, timeout or delivered load has advanced
                // the generation since the request.
                if (array != null && array.length() > 0) {
                    updateReadStatus(sContext, accountLid, msgList, tribeId);
                }
                if (flag == getGeneration()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultCallback != null) {
                                resultCallback.onSuccess(msgList);
                            }
                        }
                    });
                    WxLog.d("CloudAtMessageManager@tribe", "漫游消息成功回调执行:resultCallback.onSuccess(msgList)：");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int code, String info) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.onSuccess(msgList);
                    }
                }
            });
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    private static void checkAtMsgReadStatus(final List<IMsg> list, IWxCallback resultCallback, long tribeId) {
        // Sends no request, so the callback never runs, when the static egoAccount is unset,
        // tribeId is 0 or the list is empty. The request carries a list of [authorId, msgId]
        // pairs, with each author id passed through resolveAuthorId.
        if (egoAccount == null || tribeId == 0 || list == null || list.size() == 0) {
            return;
        }
        List infos = new ArrayList<List<Object>>();
        for (IMsg msg : list) {
            List<Object> tmp = new ArrayList<Object>();
            tmp.add(resolveAuthorId(msg));
            tmp.add(msg.getMsgId());
            infos.add(tmp);
        }
        WxLog.d("CloudAtMessageManager@tribe","checkAtMsgIsReallyRead()---list:"+infos.toString());
        HttpChannel.getInstance().syncTribeAtMsgUnReadCount(egoAccount, resultCallback, tribeId, infos);
    }

    private static String resolveAuthorId(IMsg msg)
    {
        // Ids starting with "cntaobao" pass through unchanged, and ids with the hupan prefix are
        // converted by hupanIdToTbId. All others, ali-group accounts included, are returned as
        // they are.
        String authorId = msg.getAuthorId();
        if (!msg.getAuthorId().startsWith("cntaobao")) {
            if (msg.getAuthorId().startsWith(AccountUtils.getHupanPrefix()))
                authorId = AccountUtils.hupanIdToTbId(msg.getAuthorId());
            else if (AccountUtils.isAliGroupAccount(msg.getAuthorId()))
                authorId = msg.getAuthorId();
        }
        return authorId;
    }

    // 取最近一条@消息的发送时间，不早于一周前
    final long computeSyncStartTime() {
        // Returns the later of the newest sendTime in the at-messages table and the server time
        // minus 604800 seconds. Example: a server time of 1,000,000 s gives a floor of 395,200. A
        // newest sendTime of 900,000 returns 900,000, one of 300,000 returns 395,200, and an empty
        // table returns the floor.
        long syncStartTime;
        final long serverTime = account.getServerTime() / 1000;
        syncStartTime = serverTime - 604800L;
        Cursor cursor = null;
        try {
            cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"sendTime"},
                    null, null, "sendTime desc limit 1");

            if (cursor != null && cursor.moveToFirst()) {
                long newestSendTime = cursor.getLong(cursor
                        .getColumnIndex("sendTime"));

                if (newestSendTime > syncStartTime) {
                    syncStartTime = newestSendTime;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return syncStartTime;
    }

    private List<IMsg> convertToMessages(List<IMsg> msgList) {
        // Turns raw items into Message objects tagged with this conversation's id and drops nulls
        // and items the converter rejects. It returns an empty list for null or empty input.
        List<IMsg> list = new ArrayList<IMsg>();
        if (msgList != null && msgList.size() > 0) {
            for (IMsg msg : msgList) {
                if (null == msg)
                    continue;
                Message message = messageConverter.convertMsg(msg, null);
                if(message ==null)
                    continue;
                message.setConversationId(conversationId);
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Runs the current action once and then clears it, so a later firing without a new setAction
     * does nothing.
     */
    class TimeoutRunnable implements Runnable {
        private TimeoutAction action;

        private TimeoutRunnable() {
        }

        @Override
        public void run() {
            if (action != null) {
                action.onTimeout();
            }
            this.action = null;
        }

        public void setAction(TimeoutAction timeoutAction) {
            this.action = timeoutAction;
        }

    }

    /**
     * Carries the generation that was current when the timeout was scheduled; a non-zero startTime
     * becomes lastSyncTime in the LoadMessagesTask it starts.
     */
    class TimeoutAction {
        private int generation = 0;
        private long startTime = 0;

        public TimeoutAction(int generation, long startTime) {
            super();
            this.generation = generation;
            this.startTime = startTime;
        }

        public void onTimeout() {
            // A timeout does nothing if any refresh or delivered load has advanced the counter
            // since scheduling. The counter advances before the task is built, so the task carries
            // the new value and delivers unless something advances it again.
            if (generation == getGeneration()) {
                incrementGeneration();
                if (IMChannel.DEBUG) {
                    WxLog.d("CloudAtMessageManager@tribe", "TimeOutAction");
                }
                new LoadMessagesTask(getGeneration(), startTime).execute();
            }
        }
    }

    /**
     * Handles the syncTribeAtMessage response. flag is passed on to AtMsgCallback, and start/end
     * are used only in failure logging.
     */
    class SyncCallback implements IWxCallback {
        private final IWxCallback resultCallback;
        private int flag;
        private long start;
        private long end;

        private SyncCallback(IWxCallback resultCallback, int flag, long start, long end) {
            super();
            this.resultCallback = resultCallback;
            this.flag = flag;
            this.start = start;
            this.end = end;
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onSuccess(final Object... result) {
            // Cancels the pending timeout first, then moves parsing and database work to
            // workerHandler.
            long nowTime = SystemClock.elapsedRealtime();
            final long requestDuration = nowTime - requestStartTime;
            UTWrapper.commitCustomUTEvent("Page_TribeChatAtMsgs", 65122, false, null, "1", String.valueOf(requestDuration), null);
            mUIHandler.removeCallbacks(timeoutAction);
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A valid result is exactly [List<IMsg>, String nextKey]; any other shape
                    // posts onError to the UI thread and logs the failure.
                    if (result != null && result.length == 2) {
                        List<IMsg> tribeAtMessages = (List<IMsg>) result[0];
                        String nextKey = (String) result[1];
                        // The next key is saved only for a non-empty page, so an empty page leaves
                        // the paging position unchanged.
                        if (tribeAtMessages != null && tribeAtMessages.size() > 0) {
                            mNextKey = nextKey;
                            persistMessages(tribeAtMessages, conversationId);
                            List<IMsg> msg4check = null;
                            // On the normal path, the fetched items go straight to the read-status
                            // check and the caller hears back through AtMsgCallback. On the merge
                            // path, converted items are placed after pendingAtMessages and the
                            // pending list is cleared.
                            if (pendingAtMessages == null && !needsRefresh) {
                                msg4check = tribeAtMessages;
                                checkAtMsgReadStatus(msg4check, new AtMsgCallback(msg4check, flag, resultCallback, maxTime), maxTime);
                            }
                            else
                            {
                                needsRefresh = false;
                                msg4check = convertToMessages(tribeAtMessages);
                                msg4check.addAll(0, pendingAtMessages);
                                pendingAtMessages = null;
                                if (msg4check.size() == 0 && resultCallback != null) {
                                    resultCallback.onSuccess(msg4check);
                                }
                                checkAtMsgReadStatus(msg4check, new AtMsgCallback(msg4check, flag, resultCallback, maxTime), maxTime);
                            }
                        } else if (tribeAtMessages != null) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultCallback != null) {
                                        resultCallback.onSuccess(new ArrayList<IMsg>());
                                    }
                                }
                            });
                        }

                    } else {
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resultCallback != null) {
                                    resultCallback.onError(0, "漫游消息失败");
                                }
                            }
                        });
                        logSyncFailure(0, start, end);
                    }
                }
            });
        }

        @Override
        public void onError(final int code, String info) {
            // Unlike onSuccess, the caller's onError runs on the thread that delivered the error
            // and always gets code 0; the real code goes only to logSyncFailure on the worker
            // handler.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            final long requestDuration = elapsedRealtime - requestStartTime;
            mUIHandler.removeCallbacks(timeoutAction);
            UTWrapper.commitCustomUTEvent("Page_TribeChat", 65122, true, null, "0", String.valueOf(requestDuration), null);
            if (resultCallback != null) {
                resultCallback.onError(0, "漫游消息失败");
            }
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    logSyncFailure(code, start, end);
                }
            });

        }

    }

    /**
     * Local fallback started by a timeout: the load runs in doInBackground and the result is
     * delivered on the UI thread from onPostExecute.
     */
    class LoadMessagesTask extends AsyncTask<Void, Integer, List<Message>> {
        private int generation = 0;
        private long startTime = 0;

        public LoadMessagesTask(int generation, long startTime) {
            super();
            this.generation = generation;
            this.startTime = startTime;
        }

        @Override
        protected List doInBackground(Void[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(List list) {
            deliverResult(list);
        }

        protected List<Message> loadInBackground(Void... params) {
            List<Message> messages = null;
            // A non-zero startTime seeds lastSyncTime before loading; a non-empty load then
            // replaces it with the first message's time.
            if (startTime != 0) {
                lastSyncTime = startTime;
            }
            if (resultCallback != null) {
                messages = loadMessagesWithCallback(resultCallback,
                        messageBuffer, mMsgCount);
                if (!messages.isEmpty()) {
                    lastSyncTime = messages.get(0).getTime();
                }
            }
            return messages;
        }

        protected void deliverResult(List<Message> messages) {
            // Delivers only if no refresh or timeout has advanced the generation since the task
            // was created. It then advances the generation, so an AtMsgCallback tagged with the
            // older value no longer delivers.
            if (generation == getGeneration() && messages != null) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(messages);
                }
                incrementGeneration();
            }
            super.onPostExecute(messages);
        }
    }
}

/*
 * Loads the messages of one conversation for one user from content-provider tables, turns each
 * cursor row into a typed Message, and keeps paging and duplicate-filter state between calls. The
 * load methods query through ContentProviderHelper and hand each cursor to fillMessages. It picks
 * a Message subclass by mimeType, unpacks its payload, attaches at-user lists and read state,
 * rewrites image preview URLs and writes some of these changes back with updateMessage. Keys from
 * buildMessageKey go into seenKeys so that a row is returned only once. lastTime and lastId carry
 * the paging position, so loadRecentMessages followed by loadOlderMessages pages backwards until
 * clear resets them.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.dynamic.DynamicMsgPacker;
import com.alibaba.mobileim.channel.message.dynamic.IDynamicPackerMsg;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.presenter.contact.IContact;
import com.alibaba.mobileim.lib.model.message.AddDynamicMessage;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.ShareMessage;
import com.alibaba.mobileim.lib.model.message.SystemMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.util.MessageShowTypeProtocolProcesser;
import com.alibaba.util.OriginalImageRelatedBasicProcesser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base holding shared state. The constructors fill different subsets of it, so methods
 * that need conversationId, contactResolver, account or imagePacker depend on which constructor
 * was used.
 */
public abstract class BaseConversation {

    private static final String TAG = BaseConversation.class.getSimpleName();
    protected Context mContext;
    protected Account account;
    /**
     * Current user's id. It is passed to every provider query, appended to every message key, and
     * compared with authorId to tell the user's own messages apart.
     */
    protected String mUserId;
    protected EgoAccount mEgoAccount;
    /**
     * lastTime and lastId are the paging position. The load methods set them to the time and _id
     * of the oldest row they have fetched, and clear resets them to 0, which means no time bound.
     */
    protected long lastTime;
    protected long lastId;
    /**
     * Filled only by tryAddKey, and only for a key seen for the first time whose message is a
     * YWMessage. It maps that key to the message.
     */
    protected Map<String, IMsg> pendingMessages = Collections.synchronizedMap(new HashMap());
    /**
     * Keys of every message already handed out by fillMessages. A key found here makes a later
     * copy of the same row count as a duplicate.
     */
    protected Set<String> seenKeys = Collections.synchronizedSet(new HashSet());
    protected Set<String> retainedKeys = Collections.synchronizedSet(new HashSet());
    /**
     * Separate dedup set for loadSystemMessages, keyed by from + authorId + subType rather than by
     * buildMessageKey.
     */
    protected Set<String> systemMsgKeys = Collections.synchronizedSet(new HashSet());
    protected long maxTime;
    /**
     * Static, so one packer is shared by all instances. fillMessages skips preview resizing while
     * it is still null.
     */
    protected static ImageMsgPacker imagePacker;
    protected String conversationId;
    protected YWConversationType conversationType;
    /**
     * Used only by resolveAuthorName. It stays null unless the conversation-id constructor ran.
     */
    protected ContactService2 contactResolver;

    /**
     * Sets the account fields only. conversationId, conversationType and contactResolver stay
     * null, and imagePacker is not created here.
     */
    public BaseConversation(Context context, Account account) {
        mContext = context;
        this.account = account;
        mEgoAccount = this.account.getChannelAccount();
        mUserId = this.account.getLid();
    }

    public BaseConversation(Context context, Account account, String conversationId, YWConversationType type) {
        mContext = context;
        mUserId = account.getLid();
        this.conversationId = conversationId;
        conversationType = type;
        contactResolver = account.getContactManager();
        mEgoAccount = account.getChannelAccount();
        this.account = account;
        // Created by the first instance built through this constructor. Later instances reuse that
        // packer.
        if (imagePacker == null) {
            imagePacker = new ImageMsgPacker(mContext);
        }
    }

    /**
     * Same as the four-argument constructor, and also stores time in maxTime.
     */
    public BaseConversation(Context context, Account account, String conversationId, YWConversationType type, long time) {
        this(context, account, conversationId, type);
        maxTime = time;
    }

    /**
     * account and mEgoAccount stay null here. For that reason loadSystemMessages checks account
     * before reading its channel account.
     */
    public BaseConversation(Context context, String userId) {
        mContext = context;
        mUserId = userId;
    }

    /**
     * 构造key
     *
     * @param prefix    前缀
     * @param imMessage 消息
     */
    protected String buildKey(String prefix, IMsg imMessage) {
        return buildMessageKey(prefix, imMessage, this.mUserId);
    }

    /**
     * The prefix picks the key scheme: "sysTribe…" uses the tribe key, "sysfrdreq…" uses the
     * friend-request key, and any other prefix, null included, uses msgId + author. With a null
     * prefix, StringBuilder writes "null" at the front of the key.
     */
    public static String buildMessageKey(String prefix, IMsg imMessage, String currentAppUserId) {
        if (prefix != null && prefix.startsWith("sysTribe")) {
            return buildTribeKey(prefix, imMessage, currentAppUserId);
        } else if (prefix != null && prefix.startsWith("sysfrdreq")) {
            return buildFriendRequestKey(prefix, imMessage, currentAppUserId);
        } else {
            long msgId = imMessage.getMsgId();
            return buildDefaultKey(prefix, msgId, imMessage.getAuthorId(), currentAppUserId);
        }
    }

    /**
     * Built from author and time, with no message id. Two requests from the same author with the
     * same time therefore give the same key and are treated as one.
     */
    private static String buildFriendRequestKey(String prefix, IMsg imMessage, String currentAppUserId) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(prefix).append(imMessage.getAuthorId()).append(imMessage.getTime());
        sb.append(currentAppUserId);
        return sb.toString();
    }

    /**
     * Built from sender, author and subType. For a YWSystemMessage the tribe info is added too, so
     * that messages of the same kind about different tribes stay distinct.
     */
    private static String buildTribeKey(String prefix, IMsg imMessage, String currentAppUserId) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(prefix).append(imMessage.getFrom()).append(imMessage.getAuthorId());
        sb.append(imMessage.getSubType());
        if (imMessage instanceof YWSystemMessage) {
            sb.append(((YWSystemMessage) imMessage).getTribeInfo());
        }
        sb.append(currentAppUserId);
        return sb.toString();
    }

    /**
     * Plain concatenation. Example: prefix "c1", id 42, author "a", user "u" gives "c142au".
     */
    private static String buildDefaultKey(String prefix, long messageID, String authorId, String currentAppUserId) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(prefix).append(messageID).append(authorId);
        sb.append(currentAppUserId);
        return sb.toString();
    }

    /**
     * Backward page bounded by lastTime and lastId, with deleted rows left out.
     */
    private Cursor queryMessages(int limitSize, long lastTime) {
        return queryMessagesWithFlags(limitSize, lastTime, true, true);
    }

    /**
     * Each filter is added only when it applies. With excludeRead false, an empty conversationId
     * and lastTime <= 0, the selection is empty and the whole table is read. The limit travels
     * inside the sort-order string. Going back, rows of the same second as lastTime are told apart
     * by _id, the second sort key, so a page cut between them goes on with the rest.
     */
    private Cursor queryMessagesWithFlags(int limitSize, long lastTime, boolean before, boolean excludeRead) {
        List<String> args = new ArrayList();
        String where = "";
        if (excludeRead) {
            where = where + "deleted=? ";
            args.add("0");
        }
        if (!TextUtils.isEmpty(conversationId)) {
            if (!TextUtils.isEmpty(where)) {
                where = where + " and ";
            }
            where = where + "conversationId=?";
            args.add(conversationId);
        }
        if (lastTime > 0) {
            if (!TextUtils.isEmpty(where)) {
                where = where + " and ";
            }
            // Example: lastTime 1000 and lastId 57 select rows with time 1000 and _id below 57,
            // plus every row with time below 1000.
            if (before) {
                where = where + "((time=? and _id<?) or time<?)";
                args.add(String.valueOf(lastTime));
                args.add(String.valueOf(lastId));
            } else {
                where = where + "time>=?";
            }
            // Added after either branch, this value fills the final placeholder in both cases: the
            // "time<?" of the backward filter or the "time>=?" of the forward one.
            args.add(String.valueOf(lastTime));
        }
        return ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, null, where, args.toArray(new String[args.size()]), "time desc, _id desc limit " + limitSize);
    }

    /**
     * Same query as the first page of queryMessagesWithFlags: undeleted rows, newest first, no
     * time bound, so paging always starts at the top.
     */
    private Cursor queryConversationCursor(int limitSize) {
        Cursor cursor = null;
        String where = "deleted=? ";
        List<String> args = new ArrayList();
        args.add("0");
        if (!TextUtils.isEmpty(conversationId)) {
            where = where + " and conversationId=?";
            args.add(conversationId);
        }
        cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, null, where, args.toArray(new String[args.size()]), "time desc, _id desc limit " + limitSize);
        return cursor;
    }

    /**
     * This pages backwards and refills slots lost to duplicates. Example: with limitSize 20, 20
     * rows come back and 3 are already in seenKeys, so delta is 17. The next round asks for the 3
     * rows after the last one fetched. The loop stops on an empty cursor or after at most 101
     * rounds.
     */
    protected List<Message> loadOlderMessages(int limitSize, boolean before, boolean excludeRead) {
        List<Message> res = new LinkedList();
        int times = 0;
        do {
            times += 1;
            Cursor c = null;
            try {
                c = queryMessagesWithFlags(limitSize, lastTime, before, excludeRead);
                if (c != null && c.getCount() > 0) {
                    int oldSize = res.size();
                    fillMessagesSimple(res, c, true);
                    int size = res.size();
                    int delta = size - oldSize;
                    if (c.moveToLast()) {
                        // Rows arrive newest first, so the cursor's last row is the oldest fetched
                        // message. Its time and _id become the next upper bound.
                        lastTime = c.getLong(c.getColumnIndex("time"));
                        lastId = c.getLong(c.getColumnIndex("_id"));
                    }
                    limitSize = c.getCount() - delta;
                } else {
                    // An empty or null cursor means no rows are left, which ends the loop.
                    limitSize = 0;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } while (limitSize > 0 && times <= 100);

        return res;
    }


    /**
     * Rows are deduplicated by from + author + subType in systemMsgKeys, not seenKeys. Every row
     * is counted in content, so limitSize becomes 0 after any non-empty cursor and the loop runs
     * one query. lastTime and lastId end at the last row, which is the oldest.
     */
    protected List<Message> loadSystemMessages(int limitSize) {
        List<Message> res = new LinkedList();
        do {
            Cursor c = null;
            try {
                c = queryMessages(limitSize, lastTime);
                if (c == null || c.getCount() <= 0) {
                    limitSize = 0;
                } else {
                    int content = 0;
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        // Every row is read as a SystemMessage whatever its mimeType. An instance
                        // built from a user id alone passes a null channel account.
                        Message msg = new SystemMessage(c, account != null ? account.getChannelAccount() : null);
                        String key = msg.getFrom() + msg.getAuthorId() + msg.getSubType();
                        if (systemMsgKeys.add(key)) {
                            res.add(msg);
                        }
                        content += 1;
                        lastTime = msg.getTime();
                        lastId = c.getLong(c.getColumnIndex("_id"));
                    }
                    limitSize = c.getCount() - content;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } while (limitSize > 0);

        return res;
    }

    /**
     * There is no time bound here, so this always starts from the newest undeleted rows. It leaves
     * lastTime and lastId at the oldest fetched message so that loadOlderMessages can continue from
     * there.
     */
    protected List<Message> loadRecentMessages(int limitSize) {
        List<Message> res = new LinkedList();
        int times = 0;
        do {
            times += 1;
            Cursor c = null;
            try {
                // The first round has no time bound. Later rounds refill slots lost to duplicates,
                // starting below the lastTime and lastId just recorded.
                c = times > 1 ? queryMessages(limitSize, lastTime) : queryConversationCursor(limitSize);
                if (c != null && c.getCount() > 0) {
                    int oldSize = res.size();
                    fillMessagesSimple(res, c, true);
                    int size = res.size();
                    int delta = size - oldSize;
                    if (c.moveToLast()) {
                        lastTime = c.getLong(c.getColumnIndex("time"));
                        lastId = c.getLong(c.getColumnIndex("_id"));
                    }
                    limitSize = c.getCount() - delta;
                } else {
                    limitSize = 0;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } while (limitSize > 0 && times <= 100);

        return res;
    }

    /**
     * Walks the cursor from the first row to the last. Each row becomes a Message subclass chosen
     * by mimeType, is enriched and possibly written back, and is then added at the front of dst
     * unless the duplicate filter rejects it.
     */
    private void fillMessages(List<Message> dst, Cursor c, boolean needLog, boolean filterDuplicated) {
        WxLog.d(TAG, "cursor count" + c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Message m;
            int mimeType;
            int atFlag;
            mimeType = c.getInt(c.getColumnIndex("mimeType"));
            // mimeType 65 or 211 gives a TemplateMessage. 112 gives an AddDynamicMessage, but only
            // when dynamic cards are enabled for this user. 55 gives a ShareMessage. Everything
            // else, including 112 when cards are disabled, gives a plain Message.
            if (mimeType != 65 && mimeType != 211) {
                if (mimeType != 112 || !CnhHupanChecker.isDynamicCardEnabled(mUserId)) {
                    if (mimeType != 55) {
                        m = new Message(c, mEgoAccount);
                        atFlag = m.getAtFlag();
                        // The at-user list is loaded only for messages this user wrote with atFlag
                        // 1. Messages from others keep no target list.
                        if ((atFlag == 1) && mUserId.equals(m.getAuthorId())) {
                            List<String> atTargets = null;
                            Cursor cursor = null;
                            try {
                                cursor = queryAtMessages(String.valueOf(m.getMsgId()));
                                atTargets = readAtUserIds(cursor);
                                m.setAtUserList(atTargets);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // Any positive atFlag loads read state. For the user's own message that is
                        // the read and unread counts, and for others it is whether this user has
                        // read it.
                        if (m.getAtFlag() > 0) {
                            loadReadState(m);
                        }
                        // Preview rewriting applies only to subType 1 messages with an http
                        // preview URL and non-empty content, and only once the shared packer
                        // exists.
                        if (m.getSubType() == 1 && imagePacker != null && !TextUtils.isEmpty(m.getImagePreUrl()) && !TextUtils.isEmpty(m.getContent()) && m.getImagePreUrl().startsWith("http")) {
                            // A URL that already contains "thumb_width" is left as it is. Each
                            // branch below sets a sized thumbnail URL and persists it, so the next
                            // load takes this path.
                            int tag = m.getImagePreUrl().indexOf("thumb_width");
                            if (tag < 0 && m.getWidth() > 0 && m.getHeight() > 0) {
                                Rect l = new Rect(0, 0, m.getWidth(), m.getHeight());
                                l = imagePacker.getPreImageSize(l);
                                m.setPreviewUrl(OriginalImageRelatedBasicProcesser.generateNewSizeThumnailImageUrl(m.getImagePreUrl(), l.width(), l.height()));
                                updateMessage(m);
                            } else if (tag < 0 && (m.getWidth() <= 0 || m.getHeight() <= 0)) {
                                Rect l = m.generateImageSize(m.getContent());
                                Rect widthAndHeight = imagePacker.getPreImageSize(l);
                                m.setWidth(l.width());
                                m.setHeight(l.height());
                                m.setPreviewUrl(OriginalImageRelatedBasicProcesser.generateNewSizeThumnailImageUrl(m.getImagePreUrl(), widthAndHeight.width(), widthAndHeight.height()));
                                updateMessage(m);
                            }
                        }
                    } else {
                        m = new ShareMessage(c, mEgoAccount);
                        if (!TextUtils.isEmpty(m.getContent())) {
                            new ShareMsgPacker((ISharePackerMsg) m).unpackData(m.getContent());
                        }
                    }
                } else {
                    m = new AddDynamicMessage(c, mEgoAccount);
                    DynamicMsgPacker msgPacker = new DynamicMsgPacker((IDynamicPackerMsg) m);
                    int packerResult = msgPacker.unpackData(m.getContent());
                    // A result of 0 clears the blob on the in-memory message only. Unlike the
                    // template path, nothing is written back here.
                    if (packerResult == 0) {
                        m.setBlob(null);
                    }
                }
            } else {
                m = new TemplateMessage(c, mEgoAccount);
                // A stored blob is unpacked first. A result of zero or below clears it and
                // persists the message, so later loads unpack the content string instead.
                if (m.getBlob() != null) {
                    TemplateMsgPacker subTypePacker = new TemplateMsgPacker((ITemplatePackerMsg) m);
                    int packerResult = subTypePacker.unpackData(new String(m.getBlob()));
                    if (packerResult <= 0) {
                        m.setBlob(null);
                        updateMessage(m);
                    }
                } else if (!TextUtils.isEmpty(m.getContent())) {
                    TemplateMsgPacker msgPacker = new TemplateMsgPacker((ITemplatePackerMsg) m);
                    msgPacker.unpackData(m.getContent());
                }
            }
            if (filterDuplicated) {
                // tryAddKey runs before the needLog test, so the key is recorded either way. With
                // needLog false a row whose key was already seen is still added, and only with
                // needLog true is it dropped and logged.
                if (tryAddKey(buildKey(m.getConversationId(), m), m) || !needLog) {
                    m.setAuthorName(resolveAuthorName(m.getAuthorId(), m.getAuthorName()));
                    // Rows arrive newest first and each is inserted at index 0, so dst ends up
                    // oldest first. On later paging rounds the older rows land in front of earlier
                    // ones.
                    dst.add(0, m);
                } else {
                    WxLog.d(TAG, "msg duplicate" + m.getMsgId());
                }
            } else {
                m.setAuthorName(resolveAuthorName(m.getAuthorId(), m.getAuthorName()));
                dst.add(0, m);
            }
            // Show-type rework runs after the add/skip decision. It changes the same object, so a
            // message already placed in dst gets its reworked content too.
            MessageShowTypeProtocolProcesser.reworkMessageToSetShowTypeByURL(m);
            m.setContent(MessageShowTypeProtocolProcesser.reworkURLBasedOnShowType(m, m.getShowType()));
            c.moveToNext();
        }
    }

    /**
     * Returns true only the first time a key is seen. Thread-safety of each single call rests on
     * the synchronized wrappers.
     */
    protected boolean tryAddKey(String key, IMsg msg) {
        boolean ret = seenKeys.add(key);
        if (ret && (msg instanceof YWMessage)) {
            pendingMessages.put(key, msg);
        }
        return ret;
    }

    private void fillMessagesSimple(List<Message> dst, Cursor c, boolean needLog) {
        fillMessages(dst, c, needLog, true);
    }

    /**
     * Collects the uid column of every row in order. The cursor is expected to be non-null and is
     * closed by the caller.
     */
    private List<String> readAtUserIds(Cursor c) {
        List<String> atTargets = new ArrayList();
        WxLog.d(TAG, "atTargets userids cursor count" + c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            atTargets.add(c.getString(c.getColumnIndex("uid")));
            c.moveToNext();
        }
        return atTargets;
    }

    /**
     * All at-user rows whose atMsgId equals the given message id.
     */
    private Cursor queryAtMessages(String msgIdArr) {
        String where = "";
        List<String> args = new ArrayList();
        args.add(msgIdArr);
        where = where + "atMsgId=? ";
        return ContentProviderHelper.query(mContext, ImDatabaseTables.AtUserListContract.CONTENT_URI, mUserId, null, where, args.toArray(new String[args.size()]), "atMsgId desc");
    }

    /**
     * Looks up one at-message row matched by msgId, conversationId and senderId. If there is no
     * row, the message keeps its defaults.
     */
    private void loadReadState(Message m) {
        Cursor c = null;
        try {
            c = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"readCount", "unReadCount", "readState"}, "msgId =? and conversationId =? and senderId = ?", new String[]{String.valueOf(m.getMsgId()), m.getConversationId(), m.getAuthorId()}, null);
            if ((c != null) && c.moveToFirst()) {
                int unReadCount = c.getInt(c.getColumnIndex("unReadCount"));
                int readCount = c.getInt(c.getColumnIndex("readCount"));
                int readState = c.getInt(c.getColumnIndex("readState"));
                if (mUserId.equals(m.getAuthorId())) {
                    m.setReadCount(readCount);
                    m.setUnreadCount(unReadCount);
                } else {
                    m.setAtMsgHasRead(readState == 1);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A contact name is looked up only in P2P and SHOP conversations. Example: contact show name
     * "Bob" gives "Bob"; with no contact and an empty stored name, the short form of id is used;
     * otherwise the stored name stays.
     */
    protected String resolveAuthorName(String id, String name) {
        String str = name;
        String contactName = null;
        if (((conversationType == YWConversationType.P2P) || (conversationType == YWConversationType.SHOP)) && (contactResolver != null)) {
            IContact contact = contactResolver.getContact(id);
            if (contact != null) {
                contactName = contact.getShowName();
            }
        }
        if (TextUtils.isEmpty(contactName)) {
            if (TextUtils.isEmpty(str)) {
                str = AccountUtils.getShortUserID(id);
            }
        } else {
            str = contactName;
        }
        return str;
    }

    /**
     * Reads one page of this conversation at or before time (any time when time is 0 or below),
     * excluding the given edge messages. needLog is false, so rows already in seenKeys are still
     * returned.
     */
    protected List<Message> loadConversationMessages(long time, List<Message> startEdgeMessage, int limit) {
        List<String> args = new ArrayList();
        StringBuilder builder = new StringBuilder();
        builder.append("conversationId=?");
        args.add(conversationId);
        if (time > 0) {
            builder.append(" and time<=?");
            args.add(String.valueOf(time));
        }
        List<Message> res = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = queryWithEdgeExclusion(builder, args, startEdgeMessage, limit);
            if ((cursor != null) && cursor.getCount() > 0) {
                fillMessagesSimple(res, cursor, false);
            }
        } catch (Exception e) {
            WxLog.e("SQLiteException", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }


    /**
     * Fetches messages listed in the at-messages table for this conversation, older than the first
     * edge message when one is given. Both calls pass direction -1.
     */
    protected List<Message> loadMessagesWithCallback(IWxCallback cb, List<YWMessage> startEdgeMessage, int limit) {
        Cursor cursor = null;
        List<Message> res = new ArrayList();
        List<String> args = new ArrayList();
        StringBuilder builder = new StringBuilder();
        try {
            if ((startEdgeMessage != null) && (startEdgeMessage.size() > 0)) {
                cursor = queryEdgeMessages(builder, args, startEdgeMessage.get(0), -1, limit);
            } else {
                cursor = queryEdgeMessages(builder, args, null, -1, limit);
            }
            if ((cursor != null) && cursor.getCount() > 0) {
                fillMessagesSimple(res, cursor, false);
            }
        } catch (SQLiteException e) {
            WxLog.e("SQLiteException", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The callback fires only when a full page of exactly limit rows came back. A shorter
        // result is only returned and never reported through cb.
        if (res.size() == limit) {
            cb.onSuccess(new Object[]{res});
        }
        return res;
    }

    /**
     * Extends the caller's selection with one "messageId !=?" per edge message, then with deleted
     * = 0. Example: two edge messages add two exclusions and two id arguments before the "0".
     */
    private Cursor queryWithEdgeExclusion(StringBuilder builder, List<String> args, List<Message> startEdgeMessage, int limit) {
        Cursor cursor = null;
        // A null builder yields a null cursor, which the caller treats as no rows.
        if (builder != null) {
            if (startEdgeMessage != null) {
                for (Message message : startEdgeMessage) {
                    builder.append(" and ");
                    builder.append("messageId").append(" !=?");
                    args.add(String.valueOf(message.getMsgId()));
                    if (IMChannel.DEBUG) {
                        WxLog.d("mStartEdgeMessage", "AutoCloudChatManager ===mStartEdgeMessage == " + message.getContent());
                    }
                }
            }
            builder.append(" and ").append("deleted").append(" = ?");
            args.add("0");
            cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, null, builder.toString(), args.toArray(new String[args.size()]), "time desc, _id desc limit " + limit);
        }
        return cursor;
    }

    /**
     * Two steps: first read matching msgId values from the at-messages table, then query the
     * message table for those ids. The builder and args must start empty, because args receives
     * the ids in order.
     */
    private Cursor queryEdgeMessages(StringBuilder builder, List<String> args, YWMessage message, int direction, int limit) {
        Cursor cursor = null;
        if (builder == null) {
            return cursor;
        }
        Cursor tmpCursor = null;
        // A negative direction drops the direction column from the filter. A message sets an upper
        // bound on msgId.
        if (direction < 0) {
            if (message == null) {
                tmpCursor = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"msgId"}, "conversationId=?", new String[]{conversationId}, null);
            } else {
                long msgId = message.getMsgId();
                tmpCursor = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"msgId"}, "conversationId=? and msgId<?", new String[]{conversationId, String.valueOf(msgId)}, null);
            }
        } else if (message == null) {
            tmpCursor = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"msgId"}, "conversationId=? and direction=?", new String[]{conversationId, String.valueOf(direction)}, null);
        } else {
            long msgId = message.getMsgId();
            tmpCursor = ContentProviderHelper.query(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI, mUserId, new String[]{"msgId"}, "conversationId=? and msgId<? and direction=?", new String[]{conversationId, String.valueOf(msgId), String.valueOf(direction)}, null);
        }
        if ((tmpCursor != null) && tmpCursor.moveToFirst()) {
            do {
                String msgId = tmpCursor.getString(tmpCursor.getColumnIndex("msgId"));
                args.add(msgId);
            } while (tmpCursor.moveToNext());
        }
        if (tmpCursor != null) {
            tmpCursor.close();
        }
        // No at-message ids means no second query, so the result is null.
        if (args.size() == 0) {
            return cursor;
        }
        // Writes one messageId placeholder per collected id, joined by "or", matching the ids
        // already in args one for one.
        for (int i = 0; i < args.size(); i++) {
            if (i < args.size() - 1) {
                builder.append("messageId").append("=?").append(" or ");
            } else {
                builder.append("messageId").append("=?");
            }
        }
        builder.append(" and ").append("time").append(">?");
        // The lower time bound is the account's server time divided by 1000 minus a fixed
        // constant.
        args.add(String.valueOf(mEgoAccount.getServerTime() / 1000L - 311040000L));
        cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, null, builder.toString(), args.toArray(new String[args.size()]), "time desc limit " + limit);
        return cursor;
    }

    /**
     * Writes the message's content values back to the row matched by its message id, its author as
     * sendId, and its conversation.
     */
    protected void updateMessage(Message m) {
        StringBuilder builder = new StringBuilder(64);
        builder.append("messageId").append("=? and ").append("sendId").append("=? and ").append("conversationId").append("=?");
        String where = builder.toString();
        ContentProviderHelper.updateValue(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mUserId, where, new String[]{String.valueOf(m.getMsgId()), m.getAuthorId(), m.getConversationId()}, m.getContentValues());
    }

    /**
     * Resetting lastTime and lastId to 0 makes the next load start again from the newest rows.
     * Clearing the key sets lets messages already returned be returned again.
     */
    protected void clear() {
        seenKeys.clear();
        systemMsgKeys.clear();
        lastTime = 0L;
        lastId = 0L;
    }
}

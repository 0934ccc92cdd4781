/*
 * Holds one conversation row in memory: the Cursor constructor reads it column by column and
 * getContentValues writes it back under the same column names, so the two must change together.
 * Building from a cursor can also correct messageTime through WXUtil.checkTime against the
 * account's server time, then queue a replace of the row through ContentProviderHelper. Every call
 * to getContentValues re-resolves the receive flag from the account's cached tribe or peer
 * settings. setUnReadCount passes its change through MainThreadRunner.runBlockingOnMain and
 * notifies this object's observers and the session's total-unread listeners only when the value
 * differs.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;

import java.util.HashSet;
import java.util.Set;

/**
 * 会话model
 * */
public class ConversationModel extends IndexedBase {
    /**
     * Called by setUnReadCount after the count really changes; being a HashSet, the same listener
     * added twice is notified once.
     */
    private Set<TotalUnreadChangeListener> observers = new HashSet<>();
    /**
     * Kept by addListener and removeListener; a HashSet, so duplicates are ignored.
     */
    private Set<ConversationListener> listeners = new HashSet<>();

    private String tag;
    // 会话Id
    private String conversationId;
    // 会话名称
    private String conversationName;
    // 会话最后展示消息内容
    private String content;
    // 最后消息发送时间
    private long messageTime;
    // 会话的未读计数
    private int unReadCount;
    // 已读时间
    private long readTimestamp;

    //用来保存扩展字段
    private String extraData;

    //用来保存数据库字段extendInt1
    private int extendInt1;

    /**
     * Stored in one column, each id followed by a carriage return. For example, ["a","b"] is
     * written as "a\rb\r", and split("\r") drops the trailing empty piece, which gives back
     * ["a","b"].
     */
    private String[] userIds;

    // 会话置顶时间
    private long topTime;
    //会话类型，群聊，单聊
    private YWConversationType conversationType;

    private int mSubType;
    //conversation的扩展字段
    private String extraData1;
    private String extraData2;
    private String latestAuthorId;
    private String latestAuthorName;
    // 本地消息未读数，不入库
    private int localUnreadCount;
    private ConversationDraft draft;
    private YWMessage latestMessage;
    /**
     * Kept as is when resolveReceiveFlag finds no settings for this conversation; otherwise it is
     * overwritten with the settings' flag.
     */
    private int receiveFlag = 2;

    /**
     * Supplies the server time, the lid used for settings lookups, and the session whose
     * total-unread listeners setUnReadCount notifies.
     */
    private Account account;

    /**
     * The cursor must already sit on a row and account must be non-null, since
     * account.getServerTime() is read below.
     */
    public ConversationModel(Cursor cursor, Account account){
        if(cursor == null){
            throw new IllegalArgumentException("cursor null");
        }

        index = cursor.getInt(cursor.getColumnIndex("_id"));
        conversationId = cursor.getString(cursor.getColumnIndex("conversationId"));
        conversationName = cursor.getString(cursor.getColumnIndex("convName"));
        content = cursor.getString(cursor.getColumnIndex("content"));
        String str = cursor.getString(cursor.getColumnIndex("userIds"));
        // A null or empty column leaves userIds null, so getContentValues then omits the column. A
        // column of just "\r" splits to an empty array, which the length check also leaves as
        // null.
        if(!TextUtils.isEmpty(str)){
            String[] ss = str.split("\r");
            if (ss.length > 0) {
                userIds = ss;
            }
        }

        unReadCount = cursor.getInt(cursor.getColumnIndex("unReadCount"));
        WxLog.d("ConversationModel", "ConversationModel: unreadcount from db = " + unReadCount + "conversationId = " + conversationId);

        readTimestamp = cursor.getLong(cursor.getColumnIndex("readTimestamp"));
        extraData = cursor.getString(cursor.getColumnIndex("extendData"));

        extendInt1 = cursor.getInt(cursor.getColumnIndex("extendInt1"));

        topTime = cursor.getLong(cursor.getColumnIndex("top"));

        int ordinal = cursor.getInt(cursor.getColumnIndex("type"));
        // Stored values of 0 or below leave conversationType null, so "type" is not written back
        // and isKnownType is false.
        if (ordinal > 0) {
            conversationType = YWConversationType.valueOf(ordinal);
        }

        mSubType = cursor.getInt(cursor.getColumnIndex("subType"));
        extraData1 = cursor.getString(cursor.getColumnIndex("extraData1"));
        extraData2 = cursor.getString(cursor.getColumnIndex("extraData2"));
        latestAuthorId = cursor.getString(cursor.getColumnIndex("latestAuthorId"));
        // Always creates a draft here, so rows read from the database never hit the null-draft
        // branch of getContentValues.
        draft = new ConversationDraft(cursor.getString(cursor.getColumnIndex("draft"))
                ,cursor.getLong(cursor.getColumnIndex("draft_time")));
        receiveFlag = cursor.getInt(cursor.getColumnIndex("msgReceiveFlag"));
        this.account = account;
        // This runs after every other column has been read, because getContentValues below
        // serialises the whole object. A positive result replaces the stored time and the
        // corrected row is posted as an async replace; otherwise the stored time is kept.
        long time = WXUtil.checkTime(cursor.getLong(cursor.getColumnIndex("messageTime")),account.getServerTime());
        if (time > 0){
            messageTime = time;
            //更新
            try {
                ContentProviderHelper.replaceValue(AccountSession.getApplication(), ConversationContract.ConversationColumns.CONTENT_URI,account.getLid(),getContentValues());
            } catch (Throwable e) {
                WxLog.e("ConversationModel", "e=" + e.getMessage());
            }
        }
        else {
            messageTime = cursor.getLong(cursor.getColumnIndex("messageTime"));
        }
    }

    /**
     * Only the id and account are set; every other field keeps its default, and conversationType
     * stays null.
     */
    public ConversationModel(String cvsId,Account account) {
        if (TextUtils.isEmpty(cvsId)) {
            throw new IllegalArgumentException("empty cvsId");
        }
        conversationId = cvsId;
        this.account = account;
    }

    /**
     * Has side effects: resolveReceiveFlag may overwrite the receiveFlag field.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversationId", conversationId);
        contentValues.put("convName", conversationName);
        contentValues.put("content", content);

        if (userIds != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < userIds.length; i++) {
                String id = userIds[i];
                sb.append(id);
                sb.append("\r");
            }
            contentValues.put("userIds", sb.toString());
        }

        contentValues.put("messageTime", messageTime);
        contentValues.put("unReadCount", unReadCount);
        contentValues.put("extendData", extraData);

        contentValues.put("extendInt1", extendInt1);

        contentValues.put("readTimestamp", readTimestamp);
        contentValues.put("subType", mSubType);
        contentValues.put("extraData1", extraData1);
        contentValues.put("extraData2", extraData2);
        if(conversationType != null){
            contentValues.put("type",conversationType.getValue());
        }
        contentValues.put("top", topTime);
        // When latestMessage is set, its author id is written instead of the latestAuthorId field.
        if(latestMessage != null){
            contentValues.put("latestAuthorId",latestMessage.getAuthorId());
        }else{
            contentValues.put("latestAuthorId",latestAuthorId);
        }
        if(draft != null){
            contentValues.put("draft",draft.getContent());
            contentValues.put("draft_time",draft.getTime());
        }else{
            // Without a draft, only draft_time is written, as 0.
            contentValues.put("draft_time",0);
        }
        contentValues.put("msgReceiveFlag", resolveReceiveFlag());
        return contentValues;
    }

    private int resolveReceiveFlag(){
        if(conversationType == YWConversationType.Tribe){
            // Drops the first five characters of the id and parses the rest as a long; for
            // example, five prefix characters followed by 42 give tribe id 42, while a shorter or
            // non-numeric id throws.
            long tribeId = Long.parseLong(conversationId.substring(5));
            TribeSettingsModel model = AccountCacheManager.getInstance(account.getLid()).getTribeSettings().get(tribeId);
            if(model != null){
                receiveFlag = model.getFlag();
            }
        }else if(conversationType == YWConversationType.P2P || conversationType == YWConversationType.SHOP){
            PeerSettingsModel model = AccountCacheManager.getInstance(account.getLid()).getPeerSettings().get(conversationId);
            if(model != null){
                receiveFlag = model.getFlag();
            }
        }
        return receiveFlag;
    }

    public String getConversationId() {
        return conversationId;
    }


    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String cvsName) {
        this.conversationName = cvsName;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String cvsContent) {
        this.content = cvsContent;
    }

    public String[] getUserIds() {
        return userIds;
    }

    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }
    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public int getUnreadCount() {
        // A negative count is clamped to 0 and stored, so later reads also return 0.
        if (unReadCount < 0) {
            unReadCount = 0;
        }
        return unReadCount;
    }

    public void setUnReadCount(final int unReadCount) {
        new MainThreadRunner().runBlockingOnMain(new Runnable() {
            @Override
            public void run() {
                WxLog.d("ConversationModel", "this.unReadCount = " + ConversationModel.this.unReadCount + ", unReadCount = " + unReadCount + "conversationid = " + ConversationModel
                        .this.conversationId);
                // An equal value returns early, so no listener fires; negative values are stored
                // as given and are clamped only when read.
                if (ConversationModel.this.unReadCount == unReadCount) {
                    return;
                }
                ConversationModel.this.unReadCount = unReadCount;
                for (TotalUnreadChangeListener listener : observers) {
                    listener.onChanged();
                    WxLog
                            .d("ConversationModel", "消息未读数变化了@会话:" + conversationId + "/" + conversationName);
                }
                // 通知账号下的全局未读数监听者
                if (account != null && account.getSession() != null) {
                    for (TotalUnreadChangeListener listener1 : account.getSession().getTotalUnreadListeners()) {
                        listener1.onChanged();
                        WxLog.d("ConversationModel", "会话:" + conversationId + " 引起了全局消息未读数的变化, unreadCount = " + unReadCount);
                    }
                }
            }
        });
    }

    public long getSetTopTime() {
        return topTime;
    }

    public void setSubType(int subType){
        this.mSubType = subType;
    }

    public void setExtraData1(String extData1){
        this.extraData1 = extData1;
    }

    public void setExtraData2(String extData2){
        this.extraData2 = extData2;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public void setConversationType(YWConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public  YWConversationType getConversationType(){
        return conversationType;
    }

    /**
     * False both when the type is unset and when it is the unknow value.
     */
    public boolean isKnownType(){
        return conversationType != null && conversationType != YWConversationType.unknow;
    }

    /**
     * A topTime of 0, the default, means the conversation is not pinned.
     */
    public boolean isTop(){
        return topTime > 0;
    }

    public void setConversationId(String cvsId) {
        this.conversationId = cvsId;
    }

    public String getLatestAuthorId() {
        return latestAuthorId;
    }

    /**
     * Ignored by getContentValues while a latest message is set.
     */
    public void setLatestAuthorId(String id) {
        this.latestAuthorId = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public void setReadTimestamp(long time) {
        this.readTimestamp = time;
    }

    public int getExtendInt1() {
        return extendInt1;
    }

    public void setExtendInt1(int extendInt) {
        this.extendInt1 = extendInt;
    }
    
    public YWMessage getLatestMessage() {
        return latestMessage;
    }

    /**
     * Its author id takes precedence over latestAuthorId when the row is written.
     */
    public void setLatestMessage(YWMessage latestMessage) {
        this.latestMessage = latestMessage;
    }

    public void setExtraData(String extraData){
        this.extraData = extraData;
    }

    public ConversationDraft getDraft() {
        return draft;
    }

    /**
     * The draft time is the account's server time in milliseconds, the unit of getSortTime, so a
     * draft sorts against messages. An empty draft has time 0 and does not lift the conversation.
     */
    public void setDraft(String content) {
        // Needs a non-null account whenever content is non-empty.
        this.draft = new ConversationDraft(content, TextUtils.isEmpty(content) ? 0 : account.getServerTime());
    }

    public void setLastAuthorName(String name) {
        this.latestAuthorName = name;
    }

    public int getLocalUnreadCount() {
        return localUnreadCount;
    }

    public void setLocalUnreadCount(int count) {
        this.localUnreadCount = count;
    }

    /**
     * Returns the same array as getUserIds, not a copy, so edits by the caller change what
     * getContentValues writes.
     */
    public String[] getUserIdArray() {
        return userIds;
    }

    public void addListener(ConversationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConversationListener listener){
        listeners.remove(listener);
    }
}

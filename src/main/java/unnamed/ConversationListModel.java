/*
 * Keeps the ordered in-memory list of conversations that the UI shows, and keeps it in step with
 * the conversation and message tables through ContentProviderHelper. Pages read by
 * loadConversations become typed conversation objects. Rows whose short sub-account ID maps to a
 * different main-account ID are merged into one shop conversation, and the result is filtered
 * through distinctIds, sorted under the DoubleCacheList cache lock and then synced. Later changes
 * arrive through updateConversation (main thread only), mergeConversations, updateLatestMessages
 * and the remove methods, and each ends in notifyChanged, which calls the one ChangeListener and
 * reports the list size. HJTribe conversations are recorded in distinctIds but handed to
 * ChannelRouter and never kept in list.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;
import com.alibaba.mobileim.utility.DoubleCacheList;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the in-memory conversation list shown to the user, backed by the conversation table.
 * distinctIds mirrors the IDs added to the list or dispatched to ChannelRouter, so each
 * conversation ID is added at most once.
 */
public class ConversationListModel implements Conversation.ConversationChangeListener{

    /**
     * Prefix of the preference key that stores the highest conversation count seen; the account
     * lid is appended to it.
     */
    private static String KEY = "covCountKey";
    /**
     * Cast to DoubleCacheList for its cache lock and sync(); sorting and bulk adds run under
     * getCacheLock() and are followed by sync().
     */
    private List<Conversation> list = new DoubleCacheList<Conversation>();
    private Set<String> distinctIds = new HashSet<String>();
    private EgoAccount mWxContext;
    private ChangeListener listener;
    /**
     * Handler on the main thread; loadConversationsAsync posts its listener and callback
     * notification through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private MessageConverter messageConverter;
    /**
     * Highest count stored so far. -1 means it has not yet been read from preferences, which
     * reportConversationCount does lazily on a pool thread.
     */
    private int conversationCount = -1;
    /**
     * Once System.currentTimeMillis() reaches this value, reportConversationCount does nothing.
     */
    private long endTime = 1497888000000l;
    /**
     * Time of the last statCommit. It starts at 0, so the first report goes out at once and later
     * ones are at least 30 minutes apart.
     */
    private long lastStatTime;
    /**
     * Attached to every conversation placed in list through addConversation or attachConversation,
     * and detached by removeFromList and removeConversations.
     */
    ConversationListener conversationObserver = new ConversationListener() {
    };
    private Context mContext;
    private ContactService2 contactService;
    private Account account;

    /**
     * Single callback slot set by setChangeListener. notifyChanged calls it on whichever thread
     * notifyChanged runs.
     */
    interface ChangeListener {
        void onConversationsChanged();
    }

    /**
     * Takes the channel account, the contact manager and a MessageConverter keyed by the channel
     * account ID from account, so account must not be null and must supply a channel account.
     */
    public ConversationListModel(Context context, Account account) {
        this.account = account;
        this.mWxContext = account.getChannelAccount();
        mContext = context;
        contactService = account.getContactManager();
        messageConverter = MessageConverter.getInstance(mWxContext.getID());
    }

    /**
     * Returns true when cursorTime moved to a new positive time, so a next page may hold more rows.
     */
    boolean loadConversations(String userid) {
        // loadConversationsAsync does its database work on this thread and posts only the
        // notification, so cursorTime is already updated when it returns.
        long before = cursorTime;
        loadConversationsAsync(userid, null);
        return cursorTime != before && cursorTime > 0;
    }

    /**
     * Message time of the last row of the previous page. It is 0 before the first page, which
     * means no filter.
     */
    private long cursorTime;
    /**
     * Loads one page of at most 20 conversations: pinned first, then by draft time, then by
     * message time. cursorTime keeps the message time of the last row of the previous
     * page. The next call reads only rows with messageTime <= that value. Rows on the boundary
     * time are read again, and distinctIds keeps them from being added twice.
     */
    private void loadConversationsAsync(String userid, IWxCallback result) {
        WxLog.d("ConversationListModel", "loadConversations() called with: userid = [" + userid + "], result = [" + result + "]");

        // tmpList collects the conversations built from this page. tmpIds records the P2P IDs
        // already met in this page, so later sub-account rows can be merged into them.
        List<ChatConversation> tmpList = new ArrayList<ChatConversation>();
        Set<String> tmpIds = new HashSet<String>();
        // models keeps every row read, including unknown or skipped types, for the latest-message
        // pass and for cursorTime.
        List<ConversationModel> models = new ArrayList<ConversationModel>(20);
        Cursor cursor = null;
        try {
            String selection = null;
            String args[] = null;
            if (cursorTime > 0) {
                selection = "messageTime<=?";
                args = new String[]{String.valueOf(cursorTime)};
            }

            // The 20-row limit is carried inside the sort-order argument.
            cursor = ContentProviderHelper.query(mContext, ConversationContract.ConversationColumns.CONTENT_URI, userid, null, selection, args, "top desc,draft_time desc,messageTime desc limit 20");
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop runs
                // zero times.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ConversationModel model = new ConversationModel(cursor, account);
                    models.add(model);
                    // Rows of unknown type stay in models but produce no conversation.
                    if (model.isKnownType()) {
                        if (model.getConversationType() == YWConversationType.P2P) {
                            // P2P rows may rewrite the message and conversation tables and merge
                            // sub-account rows; see addP2PConversation.
                            addP2PConversation(tmpList, model, tmpIds, userid);
                        } else if (model.getConversationType() == YWConversationType.SHOP) {
                            IWxContact contact = contactService.getContact(model.getConversationId());
                            // A blocked shop contact is dropped from the page, while a contact the
                            // service does not know is kept.
                            if (contact == null || !contact.isBlocked()) {
                                tmpList.add(new ShopConversation(account, this, model, mContext));
                            }
                        } else if (model.getConversationType() == YWConversationType.Tribe) {
                            ChatConversation cvs = createTribeConversation(
                                    model, YWConversationType.Tribe);
                            // createTribeConversation returns null when no tribe bridge is set,
                            // and then the row is skipped.
                            if (cvs != null) {
                                tmpList.add(cvs);
                            }
                        } else if (model.getConversationType() == YWConversationType.Custom) {
                            // The custom ID "sysTribe" gets a SystemMessageConversation; every
                            // other custom ID gets a CustomConversation.
                            if ("sysTribe".equals(model.getConversationId())) {
                                tmpList.add(new SystemMessageConversation(account, this, model, mContext));
                            } else {
                                tmpList.add(new CustomConversation(account, this, model, mContext));
                            }
                        } else if (model.getConversationType() == YWConversationType.HJTribe) {
                            ChatConversation cvs = createTribeConversation(
                                    model, YWConversationType.HJTribe);
                            // The HJTribe ID is marked as seen, so no later path adds it to list,
                            // and the conversation goes to ChannelRouter with code 3.
                            distinctIds.add(model.getConversationId());
                            ChannelRouter.getInstance().dispatch(3, cvs, null);
                        } else if (model.getConversationType() == YWConversationType.CustomViewConversation) {
                            tmpList.add(new CustomViewConversation(account, this, model, mContext));
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // A failure ends the reading of this page, but the rows already read are still
            // processed below.
            WxLog.e("ConversationListModel", "loadConversations exception=" + e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the cursor is closed. It makes one extra query per row to attach the newest
        // undeleted message.
        for (ConversationModel model : models) {
            setLatestMessage(model, userid);

            // A row with no latest message, or one whose latest author is empty, keeps its tag
            // unchanged.
            if (TextUtils.isEmpty(model.getLatestAuthorId())) {
                continue;
            }
            // Tribe rows are tagged with the conversation name; other rows get the short ID of the
            // latest author.
            if (model.getConversationType() == YWConversationType.Tribe) {
                model.setTag(model.getConversationName());
            } else {
                String shortId = AccountUtils.getShortUserID(model.getLatestAuthorId());
                model.setTag(shortId);
            }
        }

        // The next page starts at the message time of the last row read in this page, kept or not.
        // A page with no rows leaves cursorTime unchanged, so the same window is read again.
        if(models.size() > 0){
            cursorTime = models.get(models.size() -1).getMessageTime();
        }
        // distinctIds.add is false for an ID already in list from an earlier page or update. New
        // conversations are appended here and put in order by the sort below.
        for (ChatConversation conversation : tmpList) {
            if (conversation != null) {
                if (distinctIds.add(conversation.getConversationId())) {
                    addConversation(conversation, -1);
                }
            }
        }
        // Sorting reorders the whole list, so it holds the cache lock, and sync() afterwards
        // publishes the result.
        synchronized (((DoubleCacheList) list).getCacheLock()) {
            sortConversations();
        }
        ((DoubleCacheList) list).sync();
        WxLog.d("ConversationListModel", "before handler post");
        // The listener and callback run on the main thread, and result receives the whole list,
        // not only this page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(list != null){
                    WxLog.d("ConversationListModel", "loadConversations run: " + list.size());
                }
                notifyChanged();
                if(result != null){
                    result.onSuccess(list);
                }
            }
        });
    }

    /**
     * Turns one P2P row into a P2P or shop conversation, or merges it into one already in tmpList.
     * When the short ID maps to a different long ID, the row is treated as a sub-account: its
     * messages are moved to the long ID in the database and it ends up under a SHOP conversation
     * with the long ID. tmpIds tells whether that ID has already been met in this page.
     */
    private void addP2PConversation(List<ChatConversation> tmpList, ConversationModel model, Set<String> tmpIds,
            String userid) {
        String shortId = model.getConversationId();
        // This one fixed conversation ID is never shown.
        if ("cnhhupan旺信团队".equals(shortId)){
            return;
        }

        String longId = AccountIdUtils.toMainAccountId(shortId);
        IWxContact wxContact = contactService.getContact(longId);
        // A contact that cannot be found is treated as not blocked.
        if (wxContact == null || !wxContact.isBlocked()) {
            if (!TextUtils.equals(shortId, longId)) {
                // 是子账号会话
                // 这里分两种情况
                // 一种是之前已经有了长id的会话，直接把消息合并过去，并删除短id的会话
                // 另外一种是没有长id的会话，则把当前的会话类型改成SHOP，把id换成long id即可。
                // 先更新消息
                model.setConversationId(longId);
                ContentValues values = new ContentValues();
                values.put("conversationId", longId);
                ContentProviderHelper.updateValue(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, userid,
                        "conversationId=?", new String[]{shortId},
                        values);
                // Example: sub-account rows S1 and S2 both map to L. S1 deletes any stored L row,
                // renames its own row to L and becomes a shop conversation. S2 then merges its
                // unread count into it, and its own row is deleted.
                if (tmpIds.add(longId)) {
                    // 第一次遇到，说明是旺铺对话，则删除已有的长id对话，并把短id对话改成长id旺铺对话
                    ContentProviderHelper.deleteValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI, userid,
                            "conversationId=?",
                            new String[]{longId});
                    ContentValues v = new ContentValues();
                    v.put("conversationId", longId);
                    ContentProviderHelper.updateValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI, userid,
                            "conversationId=?",
                            new String[]{shortId},
                            v);
                    // 更新model类型
                    model.setConversationType(YWConversationType.SHOP);
                    tmpList.add(new ShopConversation(account, this, model, mContext));
                } else {
                    // 不是第一次遇到，直接合并到tmpList中已有的会话
                    mergeIntoShopConversation(model, longId, tmpList);
                    // 由于长id的消息已经更新，删除短id的数据库中的对话
                    ContentProviderHelper.deleteValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI, userid,
                            "conversationId=?",
                            new String[]{shortId});
                }
            } else {
                // 是主账号对话
                // 这里分两种情况
                // 一种是之前已经有了long id的对话，则合并过去
                // 另一种是未合并过
                if (!tmpIds.add(shortId)) {
                    // 已经出现过，合并到tmpList中已有的会话
                    mergeIntoShopConversation(model, longId, tmpList);
                } else {
                    // A main-account contact becomes a shop conversation only when it is known as
                    // a seller; an unknown contact becomes P2P.
                    if (wxContact != null && wxContact.isSeller()) {
                        tmpList.add(new ShopConversation(account, this, model, mContext));
                    } else {
                        tmpList.add(new P2PConversation(account, this, model, mContext));
                    }
                }
            }
        }
    }

    /**
     * Queries the single newest message with deleted = 0 in the model's conversation and stores it
     * and its author on the model. It also caches that message's key through MessageList. Failures
     * are logged and leave the model unchanged.
     */
    private void setLatestMessage(ConversationModel model, String userid) {
        Cursor latest = null;
        try {
            latest = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, userid, null, "conversationId=? and deleted=?", new String[]{model.getConversationId(), "0"}, "time desc limit 1");
            if (latest != null && latest.moveToFirst()) {
                Message lastMessage = new Message(latest);
                model.setLatestAuthorId(lastMessage.getAuthorId());
                model.setLatestMessage(lastMessage);
                MessageList.cacheKey(MessageList.buildMessageKey(lastMessage.getConversationId(), lastMessage, userid));
            }
        } catch (Exception e) {
            WxLog.e("ConversationListModel", "setLatestMessage e=" + e.getMessage());
        }
        finally {
            if (latest != null) {
                latest.close();
            }
        }
    }

    /**
     * Folds a sub-account row into the tmpList entry whose ID is longId. The row's ID is put first
     * in that entry's labels, for example labels ["x"] and row "y" give ["y","x"], and unread
     * counts are added, for example 2 + 3 = 5. A non-shop entry is replaced at the same index by a
     * ShopConversation over the same model. Nothing happens if no entry has longId.
     */
    private void mergeIntoShopConversation(ConversationModel model, String longId, List<ChatConversation> tmpList) {
        // The size is read once, which is sound only because the loop breaks right after any
        // remove and add at index i.
        int topSize = tmpList.size();
        for (int i = 0; i < topSize; i++) {
            ChatConversation cvs = tmpList.get(i);
            if (cvs.getConversationId().equals(longId)) {
                // 已经存在
                // 首先将userId更新上
                String[] userIds = cvs.getLabels();
                if (userIds == null) {
                    userIds = new String[]{model.getConversationId()};
                } else {
                    String[] tempUserIds = new String[userIds.length + 1];
                    tempUserIds[0] = model.getConversationId();
                    for (int j = 0; j < userIds.length; j++) {
                        tempUserIds[j + 1] = userIds[j];
                    }
                    userIds = tempUserIds;
                }
                //然后修改未读消息数和会话类型
                if (cvs.getConversationType() == YWConversationType.SHOP) {
                    cvs.getConversationModel().setUserIds(userIds);
                    cvs.getConversationModel().setUnReadCount(model.getUnreadCount()
                            + cvs.getConversationModel().getUnreadCount());
                    cvs.saveToDatabase();
                } else {
                    ConversationModel cvsModel = cvs.getConversationModel();
                    cvsModel.setUserIds(userIds);
                    cvsModel.setConversationType(YWConversationType.SHOP);
                    cvsModel.setUnReadCount(cvsModel.getUnreadCount() + model.getUnreadCount());
                    // Removing and then inserting at i keeps the entry's position in page order.
                    tmpList.remove(i);
                    cvs.saveToDatabase();
                    tmpList.add(i, new ShopConversation(account, this, cvsModel, mContext));
                }
                break;
            }
        }
    }

    /**
     * Returns the live list field itself.
     */
    public List<Conversation> getList() {
        return list;
    }

    /**
     * Puts a changed conversation at its sorted place in list, inserting it into the database when
     * its ID is new and saving it otherwise. It must run on the main thread; on any other thread
     * it logs the stack trace and throws.
     */
    public void updateConversation(ChatConversation conversation) {
        WxLog.d("ConversationListModel", " updateConversation" + conversation);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StringWriter writer = new StringWriter();
            RuntimeException e = new RuntimeException("updateConversation 方法必须在UI线程调用");
            e.printStackTrace(new PrintWriter(writer));
            WxLog.e("ConversationListModel", writer.toString());
            throw e;
        }
        // HJTribe conversations are saved or inserted but never placed in list. They are always
        // dispatched to ChannelRouter with code 3, and notifyChanged is not called for them.
        if (conversation.getConversationType() == YWConversationType.HJTribe) {
            if (distinctIds.add(conversation.getConversationId())) {
                conversation.insertToDatabase();
            } else {
                conversation.saveToDatabase();
            }
            ChannelRouter.getInstance().dispatch(3, conversation, null);
        } else {
            conversation.setLoaded(false);
            if (distinctIds.add(conversation.getConversationId())) {
                WxLog.d("ConversationListModel", "updateConversation: add with not in distinct :" + conversation.getConversationId());
                conversation.insertToDatabase();
                insertSorted(conversation, -1);
            } else {
                // index keeps the old position, so insertSorted can put the conversation back
                // there when its sort keys tie with the entry at that spot.
                int index = -1;
                // When list is empty, a known ID is only saved and not put back into list.
                if (list.size() > 0) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Conversation iCvs = list.get(i);
                        if (iCvs.getConversationId().equals(conversation.getConversationId())) {
                            index = i;
                            removeFromList((ChatConversation)iCvs);
                            break;
                        }
                    }
                    insertSorted(conversation, index);
                }
                conversation.saveToDatabase();
            }
            notifyChanged();
        }
    }

    /**
     * Linear search by ID under the cache lock. It returns null when no entry in list has that ID,
     * which always holds for HJTribe IDs.
     */
    Conversation findConversation(String conversationId) {
        synchronized (((DoubleCacheList) list).getCacheLock()) {
            for (Conversation conversation : list) {
                if (conversation.getConversationId().equals(conversationId)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /**
     * 删除一个会话，同时删除数据库中的会话。
     *
     * @param conversationId
     */
    public void removeConversation(String conversationId) {
        List<String> ids = new ArrayList<String>();
        ids.add(conversationId);
        removeConversations(ids);
    }

    /**
     * 批量删除会话，同时删除数据库中的会话。
     *
     * @param conversationIds 需要删除的conversationId的列表
     */
    public void removeConversations(List<String> conversationIds) {
       for(String id : conversationIds){
            // The ID leaves distinctIds even when no list entry matches, so a later update inserts
            // it again as new.
            distinctIds.remove(id);
            Iterator<Conversation> it = list.iterator();
            while (it.hasNext()) {
                Conversation conversation = it.next();
                if (conversation.getConversationId().equals(id)) {
                    ((ChatConversation) conversation).removeConversationListener(conversationObserver);
                    ((ChatConversation) conversation).deleteFromDatabase();

                    // For app ID 1, the messages and cloud timeline rows are deleted directly and
                    // the TimeLineManager drops the conversation; other apps delete the messages
                    // through the conversation.
                    if (AccountSession.getAppId() == 1) {
                        ContentProviderHelper.deleteValue(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, account.getLid(),
                                "conversationId=?",
                                new String[]{id});
                        ContentProviderHelper.deleteValue(mContext, ContactTables.CloudMsgTimeLineContract.CONTENT_URI, account.getLid(),
                                "conversationid=?",
                                new String[]{id});
                        TimeLineManager.getInstance(account.getLid()).removeConversation(id);
                    }else{
                        ((ChatConversation) conversation).deleteAllMessages();

                    }
                    // Only the first entry with a matching ID is removed.
                    it.remove();
                    break;
                }
            }
        }
        // notifyChanged runs once for the whole batch.
        notifyChanged();
    }

    /**
     * Walks list from the top and inserts at the first slot where the conversation belongs before
     * the current entry, or appends it if there is none. Pinned entries come before unpinned ones
     * and are ordered by set-top time; unpinned ones compare drafts first and then create time. On
     * a tie, it inserts at i only when i equals index, the old position. Example: pinned times
     * [300, 100] and a new pinned 200 give i=0, where 200 is not above 300, then i=1, where 200 is
     * above 100, so it is inserted at 1.
     */
    private void insertSorted(ChatConversation conversation, int index) {
        WxLog.d("ConversationListModel", "add() called with: conversation = [" + conversation + "], index = [" + index + "]"+  "ConversationId = "+  conversation.getConversationId());
        ConversationModel model = conversation.getConversationModel();
        ConversationDraft draft = (ConversationDraft) conversation.getConversationExtra();
        int size = list.size();
        int i;
        for (i = 0; i < size; i++) {
            Conversation cvs = list.get(i);
            ConversationModel currentModel = ((ChatConversation)cvs).getConversationModel();
            ConversationDraft currentDraft = currentModel.getDraft();
            if (model.isTop() && currentModel.isTop()) {
                if (model.getSetTopTime() > currentModel.getSetTopTime()) {
                    addConversation(conversation, i);
                    break;
                } else {
                    if (model.getSetTopTime() == currentModel.getSetTopTime()) {
                        if (i == index) {
                            addConversation(conversation, i);
                            break;
                        }
                    }
                }
            } else if (model.isTop() && !currentModel.isTop()) {
                addConversation(conversation, i);
                break;
            } else if (!conversation.isTop() && currentModel.isTop()) {
                // An unpinned conversation skips past every pinned entry.
                continue;
            } else {
                if (draft != null && draft.compareTo(currentDraft) > 0) {
                    addConversation(conversation, i);
                    break;
                } else if (draft != null && draft.compareTo(currentDraft) < 0) {
                    continue;
                } else if (draft != null && draft.getTime() > cvs.getSortTime()) {
                    addConversation(conversation, i);
                    break;
                } else {
                    // Without a deciding draft, a newer create time wins, unless the current entry
                    // has a draft newer than this conversation's sort time.
                    if (conversation.getCreateTime() > cvs.getCreateTime()) {
                        if (currentDraft != null && conversation.getSortTime() > currentDraft.getTime()) {
                            addConversation(conversation, i);
                            break;
                        } else if (currentDraft == null) {
                            addConversation(conversation, i);
                            break;
                        }
                    } else {
                        if (conversation.getCreateTime() == cvs.getCreateTime()) {
                            if (i == index) {
                                addConversation(conversation, i);
                                break;
                            }
                        }
                    }
                }

            }
        }
        // A loop that ends without a break appends the conversation at the tail.
        if (i == size) {
            addConversation(conversation, -1);
        }

    }

    /**
     * Every entry placed in list through here gets conversationObserver; an index of -1 means
     * append.
     */
    private void addConversation(ChatConversation conversation, int i) {
        conversation.addConversationListener(conversationObserver);
        if (i != -1) {
            list.add(i, conversation);
        } else {
            list.add(conversation);
        }
    }

    /**
     * 将会话从list中移除，不再接收listener。
     * @param conversation
     */
    private void removeFromList(ChatConversation conversation) {
        conversation.removeConversationListener(conversationObserver);

        // list.remove matches through equals, and its result is only logged.
        boolean result = list.remove(conversation);

        WxLog.d("ConversationListModel", "removeConversation id =  " + conversation.getConversationId() + " with result = " + result);
    }

    /**
     * Applies a batch of models from a recent-contacts sync. Unknown IDs become new P2P, shop or
     * tribe conversations and are inserted into the database. Known ones get their message time,
     * pin state and unread count updated and saved. New entries are added and the list is
     * re-sorted under the cache lock, then the change listener and every SyncListener of the
     * conversation manager are told.
     */
    public void mergeConversations(List<ConversationModel> models) {
        if (models == null || models.isEmpty()) {
            WxLog.d("ConversationListModel", "mergeConversations param is illegal");
            return;
        }
        WxLog.d("ConversationListModel", "开始合并最近联系人会话，count = " + models.size());

        List<ChatConversation> newCvsList = new ArrayList<ChatConversation>();
        for (ConversationModel model : models) {
            ChatConversation cvs = (ChatConversation) findConversation(model.getConversationId());
            if (cvs == null) {
                if (model.getConversationType() == YWConversationType.P2P) {
                    cvs = new P2PConversation(account, this, model, mContext);
                } else if (model.getConversationType() == YWConversationType.SHOP) {
                    cvs = new ShopConversation(account, this, model, mContext);
                } else if (model.getConversationType() == YWConversationType.Tribe) {
                    // This is null when no tribe bridge exists, and such models are skipped.
                    cvs = createTribeConversation(model, YWConversationType.Tribe);
                } else {
                    WxLog.d("ConversationListModel", "unknown cvs type=" + model.getConversationType());
                }
                if (cvs != null) {
                    newCvsList.add(cvs);
                    // These entries enter list through addAll, not addConversation, so
                    // conversationObserver is not attached to them here.
                    distinctIds.add(cvs.getConversationId());
                    cvs.insertToDatabase();
                }
            } else {
                //更新会话的最后更新时间
                if (cvs.getCreateTime() < model.getMessageTime()) {
                    cvs.getConversationModel().setMessageTime(model.getMessageTime());
                }
                //更新置顶属性
                if (model.isTop()) {
                    cvs.getConversationModel().setTopTime(model.getSetTopTime());
                } else {
                    cvs.setTop(false);
                }
                //设置未读消息数
                cvs.getConversationModel().setUnReadCount(model.getUnreadCount());
                cvs.saveToDatabase();
            }
        }
        synchronized (((DoubleCacheList) list).getCacheLock()) {
            list.addAll(newCvsList);
            sortConversations();
        }
        ((DoubleCacheList) list).sync();

        notifyChanged();

        Set<SyncListener> syncListeners = account.getConversationManager().getSyncListeners();
        if (syncListeners != null && syncListeners.size() > 0) {
            for (SyncListener listener : syncListeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * Makes target share orig's listeners, model, notifier, message list and sender by reference,
     * so later changes made through either object are seen by both.
     */
    protected void copyFieldsFrom(ChatConversation target,
            ChatConversation orig) {
        target.listeners = orig.listeners;
        target.conversationChangeListener = orig.conversationChangeListener;
        target.conversationModel = orig.conversationModel;
        target.mListenerNotifier = orig.mListenerNotifier;
        target.mMessageList = orig.mMessageList;
        target.mSender = orig.mSender;
    }

    public boolean isMessageDeleted(IMsg message) {
        // A message the converter rejects counts as not deleted.
        if (messageConverter.convertMsg(message, null) == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            boolean isDeleted = false;
            cursor = ContentProviderHelper.query(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mWxContext.getID(),
                    new String[]{"deleted"},
                    "messageId =? AND sendId =?",
                    new String[]{String.valueOf(message.getMsgId()), message.getAuthorId()}, null);
            // With no matching row for the message ID and sender, the result stays false.
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    // Only a stored deleted value of exactly 1 counts as deleted.
                    isDeleted = 1 == cursor.getInt(0);
                }
            }
            return isDeleted;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 消息同步时更新多个会话的最后一条消息
     * @param msgMap key conversationId, value messageBoby
     */
    public void updateLatestMessages(Map<String, IMsg> msgMap) {
        if (msgMap == null || msgMap.isEmpty())
            return;
        for(Map.Entry<String, IMsg> item : msgMap.entrySet()){
            // Entries are skipped when the conversation is not in list, or when the message is
            // null or cannot be converted.
            Conversation conversation = findConversation(item.getKey());
            IMsg mb = item.getValue();
            if (mb == null) {
                continue;
            }

            Message accsMsg = messageConverter.convertMsg(mb, null);
            if (conversation == null || accsMsg == null){
                continue;
            }

            // The converted message is bound to the conversation's ID and marked read before it is
            // stored.
            accsMsg.setConversationId(conversation.getConversationId());
            accsMsg.setHasRead(YWMessageType.ReadState.read);

            // Only a message with content that is no older than the conversation's create time
            // updates the summary.
            if (conversation instanceof ChatConversation && !TextUtils.isEmpty(accsMsg.getContent())
                    && conversation.getCreateTime() <= accsMsg.getTime()) {
                ((ChatConversation) conversation)
                        .getConversationModel()
                        .setContent(
                                ChatMessageUtils.getMessageSummaryForConversation(accsMsg,
                                        AccountUtils.getShortUserID(mWxContext.getID()), conversation.getConversationType()));

                ConversationModel model = ((ChatConversation) conversation).getConversationModel();
                // The latest message and time are replaced when the message is newer than the
                // stored time or no latest message is set yet; the message is then written to the
                // message table with replaceValue.
                if (model != null && model.getMessageTime() < accsMsg.getTime() || model.getLatestMessage() == null) {
                    model.setMessageTime(accsMsg.getTime());
                    model.setLatestMessage(accsMsg);
                    ContentProviderHelper.replaceValue(mContext, ImDatabaseTables.MessageContract.CONTENT_URI, mWxContext.getID(),
                            accsMsg.getContentValues());
                }
                ((ChatConversation) conversation).saveToDatabase();
            }
        }
        // notifyChanged runs once for the whole map, even if nothing was updated.
        notifyChanged();
    }


    /**
     * Calls the listener on the caller's thread, then passes the current size to
     * reportConversationCount.
     */
    protected void notifyChanged() {
        if (listener != null) {
            listener.onConversationsChanged();
        }
        reportConversationCount(list.size());
    }

    /**
     * Keeps the highest list size seen per account in preferences and commits it as a statistic at
     * most once every 30 minutes, on a pool thread. It returns early when count equals the cached
     * value or once endTime has passed.
     */
    private void reportConversationCount(final int count) {
        if (conversationCount == count) {
            return;
        }
        if (System.currentTimeMillis() >= endTime) {
            return;
        }
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

            @Override
            public void run() {
                // The first run loads the stored maximum for this account's lid.
                if (conversationCount == -1) {
                    conversationCount = IMPrefsTools.getIntPrefs(AccountSession.getApplication(), KEY + account.getLid());
                }
                // Only a larger count is stored: with 12 stored, a count of 9 keeps 12 and a count
                // of 15 stores 15.
                if (conversationCount < count) {
                    conversationCount = count;
                    IMPrefsTools.setIntPrefs(AccountSession.getApplication(), KEY + account.getLid(), conversationCount);
                }
                if (System.currentTimeMillis() - lastStatTime >= 30 * 60 * 1000) {
                    lastStatTime = System.currentTimeMillis();
                    // The userid dimension joins the lid and the report time with a colon.
                    AppMonitorWrapper.statCommit("IMKit", "Conversation", new String[]{"userid"},
                            new String[]{account.getLid() + ":" + lastStatTime}, new String[]{"conversationCount"},
                            new String[]{String.valueOf(conversationCount)});
                }
            }
        });
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConversationChanged(Conversation conversationCore) {
        updateConversation((ChatConversation) conversationCore);
    }

    /**
     * Puts pinned conversations first, in descending set-top time, and the rest in the order given
     * by compareConversations. Collections.sort is stable, so entries that compare equal keep
     * their current relative order.
     */
    private void sortConversations() {
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                return compareItems(lhs, rhs);
            }

            public int compareItems(Conversation lhs, Conversation rhs) {
                    if (lhs.isTop() && rhs.isTop()) {
                        ConversationModel myModel = ((ChatConversation)lhs).getConversationModel();
                        ConversationModel otherModel = ((ChatConversation)rhs).getConversationModel();
                        if (myModel.getSetTopTime() > otherModel.getSetTopTime()) {
                            return -1;
                        } else if (myModel.getSetTopTime() == otherModel.getSetTopTime()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                    if (lhs.isTop()) {
                        return -1;
                    }
                    if (rhs.isTop()) {
                        return 1;
                    }
                    return compareConversations((ChatConversation)lhs, (ChatConversation)rhs);
            }
        });
    }

    /**
     * Sorts newest first. Each side's key is its sort time, raised to its draft time when it has a
     * draft. Example: a left side with sort time 100 and a draft at 150 against a right side with
     * sort time 120 and no draft compares 150 with 120 and returns -1.
     */
    private int compareConversations(ChatConversation lhs, ChatConversation rhs) {
        int ret = -1;
        ConversationDraft draftLeft = (ConversationDraft)lhs.getConversationExtra();
        ConversationDraft draftRight = (ConversationDraft)rhs.getConversationExtra();
        if (draftLeft != null && draftRight != null) {
            long a = maxTime(draftLeft.getTime(), lhs.getSortTime());
            long b = maxTime(draftRight.getTime(), rhs.getSortTime());
            if (a > b) {
                ret = -1;
            } else if (a == b) {
                ret = 0;
            } else {
                ret = 1;
            }
        } else if (draftLeft != null) {
            long a = maxTime(draftLeft.getTime(), lhs.getSortTime());
            long b = rhs.getSortTime();
            if (a > b) {
                ret = -1;
            } else if (a == b) {
                ret = 0;
            } else {
                ret = 1;
            }
        } else if (draftRight != null) {
            long a2 = lhs.getSortTime();
            long b2 = maxTime(draftRight.getTime(), rhs.getSortTime());
            if (a2 > b2) {
                ret = -1;
            } else if (a2 == b2) {
                ret = 0;
            } else {
                ret = 1;
            }
        } else {
            long a3 = lhs.getSortTime();
            long b3 = rhs.getSortTime();
            if (a3 > b3) {
                ret = -1;
            } else if (a3 == b3) {
                ret = 0;
            } else {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Returns the largest argument, starting from Integer.MIN_VALUE, which is also the result when
     * no argument is given.
     */
    private long maxTime(long... time){
        long ret = Integer.MIN_VALUE;
        for(long item : time){
            ret = item > ret ? item : ret;
        }
        return ret;
    }

    /**
     * Hooks a conversation kept outside list to conversationObserver without adding it to list.
     */
    public void attachConversation(ChatConversation conversation){
        conversation.addConversationListener(conversationObserver);
    }

    /**
     * Builds a tribe conversation through the conversation manager's tribe bridge:
     * createMessageCopy for HJTribe and createMessage for Tribe. Returns null for any other type
     * or when no bridge is set.
     */
    private ChatConversation createTribeConversation(ConversationModel model,
            YWConversationType type) {
        ChatConversation cvs = null;
        if (type == YWConversationType.HJTribe || type == YWConversationType.Tribe) {
            TribeMessageBridge tribeBridge = account.getConversationManager().getTribeBridge();
            if (tribeBridge != null) {
                if (type == YWConversationType.HJTribe) {
                    cvs = tribeBridge.createMessageCopy(account, this, model);
                } else {
                    cvs = tribeBridge.createMessage(account, this, model);
                }

            }
        }
        return cvs;
    }
}

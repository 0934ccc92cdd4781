package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The conversation manager of one account: owns the ConversationListModel (loaded from the
 * account's database when created), opens the conversation of a contact (a new one joins the list
 * with its first message), and takes the channel's message pushes on the main thread: each
 * sender's messages go to its conversation (MessageList.pushMessages, unread count, last message),
 * the list is updated, and the MessageListeners hear of the messages that notify. SyncListeners
 * hear of every change of the list.
 */
public class ConversationManagerImpl implements ConversationManager {
    private static final String TAG = "ConversationManager";

    private final Context context;
    private final Account account;
    private final ConversationListModel listModel;
    /** Conversations opened that are not in the list yet (no message so far), by id. */
    private final Map<String, ChatConversation> opened = new HashMap<String, ChatConversation>();
    private final Set<SyncListener> syncListeners = new CopyOnWriteArraySet<SyncListener>();
    private final Set<MessageListener> messageListeners = new CopyOnWriteArraySet<MessageListener>();
    private final ConversationFactory factory = new ConversationFactory() {
        @Override
        public Conversation getConversation(ContactInfo contactInfo) {
            return ConversationManagerImpl.this.getConversation(contactInfo);
        }
    };

    public ConversationManagerImpl(Context context, Account account) {
        this.context = context;
        this.account = account;
        listModel = new ConversationListModel(context, account);
        listModel.setChangeListener(new ConversationListModel.ChangeListener() {
            @Override
            public void onConversationsChanged() {
                for (SyncListener listener : syncListeners) {
                    listener.onChanged();
                }
            }
        });
    }

    /**
     * Reads every page of the stored list, 20 rows a page, while the paging cursor moves. The
     * account calls it once this is its conversation manager, which tribe rows ask for.
     */
    public void loadStored() {
        while (listModel.loadConversations(account.getLid())) {
        }
    }

    // ---------------------------------------------------------------- ContactService

    @Override
    public List<Conversation> getConversations() {
        return listModel.getList();
    }

    @Override
    public void addConversation(final Conversation conversation) {
        new MainThreadRunner().runBlockingOnMain(new Runnable() {
            @Override
            public void run() {
                listModel.updateConversation((ChatConversation) conversation);
            }
        });
    }

    /**
     * Removes the conversation, its row and its messages (on the main thread, where the
     * conversation deletes its messages); null (no such conversation) is ignored.
     */
    @Override
    public void removeConversation(final Conversation conversation) {
        if (conversation != null) {
            new MainThreadRunner().runBlockingOnMain(new Runnable() {
                @Override
                public void run() {
                    listModel.removeConversation(conversation.getConversationId());
                }
            });
        }
    }

    @Override
    public void addObserver(SyncListener observer) {
        syncListeners.add(observer);
    }

    @Override
    public void addListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    @Override
    public ConversationFactory getFactory() {
        return factory;
    }

    @Override
    public Conversation findConversation(String identity) {
        return listModel.findConversation(identity);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Conversation conversation : listModel.getList()) {
            count += conversation.getUnreadCount();
        }
        return count;
    }

    @Override
    public void markAsRead(Conversation conversation) {
        ((ChatConversation) conversation).clearUnread(false);
    }

    // ---------------------------------------------------------------- ConversationManager

    /**
     * The P2P conversation with the contact. Conversation ids are full user ids in the hupan form
     * the channel gives senders in ("cnhhupan" + nick for the contact's "cntaobao" + nick).
     */
    @Override
    public ChatConversation getConversation(ContactInfo contactInfo) {
        String id = AccountUtils.tbIdToHupanId(
                ContactNameUtils.makeFullUserId(contactInfo.getAppKey(), contactInfo.getUserId()));
        return obtain(id, contactInfo.getShowName());
    }

    @Override
    public Set<SyncListener> getSyncListeners() {
        return syncListeners;
    }

    /** The tribe plugin's bridge, null when the plugin is not installed. */
    @Override
    public TribeMessageBridge getTribeBridge() {
        TribeServiceProvider core = TribePluginCoreLoader.getInstance().getTribeCore();
        return core == null ? null : core.getTribeApi();
    }

    /** No interceptor of outgoing messages is installed in this client. */
    @Override
    public MessageProcessor getMessageInterceptor() {
        return null;
    }

    /**
     * The listed conversation of id, else the one opened earlier, else a new P2P one (a SHOP one
     * for a seller) named name.
     */
    private synchronized ChatConversation obtain(String id, String name) {
        ChatConversation cvs = (ChatConversation) listModel.findConversation(id);
        if (cvs != null) {
            opened.remove(id);
        } else {
            cvs = opened.get(id);
        }
        if (cvs == null) {
            ConversationModel model = new ConversationModel(id, account);
            model.setConversationName(name);
            IWxContact contact = account.getContactManager().getContact(id);
            if (contact != null && contact.isSeller()) {
                model.setConversationType(YWConversationType.SHOP);
                cvs = new ShopConversation(account, listModel, model, context);
            } else {
                model.setConversationType(YWConversationType.P2P);
                cvs = new P2PConversation(account, listModel, model, context);
            }
            listModel.attachConversation(cvs);
            opened.put(id, cvs);
        }
        return cvs;
    }

    // ---------------------------------------------------------------- pushes

    /** Messages by sender id (for the account's own messages, the receiver is the peer). */
    @Override
    public boolean onPushMessages(final Map<String, List<MessageItem>> msgs, int bizId, String reqId, boolean inTime) {
        UIHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, List<MessageItem>> entry : msgs.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        pushMessages(entry.getKey(), entry.getValue());
                    }
                }
            }
        });
        return true;
    }

    private void pushMessages(String senderId, List<MessageItem> items) {
        MessageItem first = items.get(0);
        String id = AccountUtils.tbIdToHupanId(
                AccountUtils.equalAccount(senderId, account.getLid()) ? first.getMsgToId() : senderId);
        if (TextUtils.isEmpty(id)) {
            WxLog.w(TAG, "push without conversation from " + senderId);
            return;
        }
        ChatConversation cvs = obtain(id, first.getAuthorName());
        long readTime = cvs.getConversationModel().getReadTimestamp();
        List<IMsg> pushed = new ArrayList<IMsg>(items);
        if (!cvs.pushMessages(pushed, readTime, 0, false)) {
            return;
        }
        ArrayList<YWMessage> notify = new ArrayList<YWMessage>();
        for (IMsg msg : pushed) {
            if (MessageTimeUtil.shouldNotify(msg, readTime, account.getLid())) {
                Message message = cvs.getMessageList().convertMessage(msg);
                if (message != null) {
                    message.setConversationId(id);
                    notify.add(message);
                }
            }
        }
        // the conversation counts unread messages of live pushes only; offline ones are counted here
        if (first.isOffline() && !notify.isEmpty()) {
            ConversationModel model = cvs.getConversationModel();
            model.setUnReadCount(model.getUnreadCount() + notify.size());
        }
        cvs.updateLastMessage(-1, true, 0, 0);
        cvs.notifyChanged();
        if (!notify.isEmpty()) {
            UserContact contact = new UserContact(new UserContact.Identity(AccountUtils.getShortUserID(id),
                    account.getAppkey()));
            contact.setShowName(first.getAuthorName());
            for (MessageListener listener : messageListeners) {
                listener.onNewMessages(contact, notify);
            }
        }
    }

    /** Public account messages have no conversation kind in this client. */
    @Override
    public boolean onPushPublicMessages(Map<String, List<MessageItem>> msgs, String reqId, boolean inTime) {
        return false;
    }

    /** Plugin notices have no conversation kind in this client. */
    @Override
    public boolean onPushPlugins(List<NotifyPlugin> plugins, int type, String reqId, boolean inTime) {
        return false;
    }

    /**
     * The notice that the account's contacts changed on another client (it carries only an id and
     * a time): the contacts are synced again.
     */
    @Override
    public boolean onPushSyncContactMsg(String userId, MessageItem msg, boolean inTime) {
        account.getContactManager().loadContacts(0x1000, null);
        return true;
    }

    /** Contact operations are the ContactManager's (the account hands them there). */
    @Override
    public boolean onContactNotify(byte optype, String peerId, String peerName, String msg, String reqId, boolean inTime) {
        return false;
    }
}

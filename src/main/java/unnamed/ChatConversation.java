package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IOfflineMsg;
import com.alibaba.mobileim.channel.message.MsgFeatureUtil;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.channel.upload.UploadManager;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.message.SystemMessage;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.FirstTimeUtil;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.UIHandler;
import com.alibaba.wxlib.util.WXFileTools;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversation extends BaseConversation implements Comparable, ChineseCharMatcher<String>, Conversation {
    private static final Collator collator = Collator.getInstance();
    private static long lastTopTime = System.currentTimeMillis();
    private int pageSize = 20;
    protected ConversationModel conversationModel;
    private Set<YWMessage> pendingMessages = Collections
            .synchronizedSet(new HashSet<YWMessage>());
    private String firstChar = "";
    private boolean isFirstCharEnglish;
    private boolean loaded;
    protected static Handler handler = UIHandler.handler;
    private FeedbackHelper feedbackHelper = FeedbackManager.getHelper();
    /**
     * 当前账号
     */
    public Account mAccount;
    /**
     * 消息列表
     */
    protected MessageList mMessageList;
    protected CopyOnWriteArraySet<SyncListener2> listeners = new CopyOnWriteArraySet<SyncListener2>();
    private Set<AuthListener> authListeners = new HashSet<AuthListener>();

    protected ConversationListeners mSender = new ChannelMessageSender();

    protected Conversation.ConversationChangeListener conversationChangeListener;
    protected ContactService2 mContactManager;
    protected Context mContext;

    protected MessageProcessor getMessageInterceptor() {
        return mAccount.getConversationManager().getMessageInterceptor();
    }

    protected EServiceContact eServiceContact = null;
    private String bypassInfo;

    public boolean removePendingMessage(YWMessage message) {
        return pendingMessages.remove(message);
    }

    public MessageList getMessageList() {
        return mMessageList;
    }

    protected ConversationObservers.ConversationListener mListenerNotifier = new ConversationObservers.ConversationListener() {

        @Override
        public boolean onListChanged() {
            for (SyncListener2 listener : listeners) {
                listener.onItemUpdated();
            }
            return listeners.size() > 0;
        }
        @Override
        public boolean onListChangedWithResult() {
            for (SyncListener2 listener : listeners) {
                listener.onItemComing();
            }
            return listeners.size() > 0;
        }

        @Override
        public boolean onMessageInserted() {
            return false;
        }

    };

    protected ChatConversation(Account account,
                               Conversation.ConversationChangeListener conversationChangeListener,
                               ConversationModel yWConversationModel, Context context) {
        super(context, account, yWConversationModel.getConversationId(), yWConversationModel.getConversationType());
        conversationModel = yWConversationModel;
        this.conversationChangeListener = conversationChangeListener;
        mContactManager = account.getContactManager();
        this.mContext = context;
        mAccount = account;
        mMessageList = new MessageList(mContext, account,
                conversationModel.getConversationId(), getConversationType());
        mMessageList.addListener(mListenerNotifier);
    }

    public String getLastContent() {
        return conversationModel.getContent();
    }

    public String[] getLabels() {
        return conversationModel.getUserIds();
    }

    @Override
    public int getUnreadCount() {
        return conversationModel.getUnreadCount()
                + conversationModel.getLocalUnreadCount();
    }

    @Override
    public String getConversationId() {
        return conversationModel.getConversationId();
    }

    public String getTitle() {
        return conversationModel.getConversationName();
    }

    @Override
    public long getCreateTime() {
        return conversationModel.getMessageTime();
    }

    @Override
    public long getSortTime() {
        return conversationModel.getMessageTime() * 1000L;
    }

    @Override
    public YWConversationType getConversationType() {
        return conversationModel.getConversationType();
    }

    /**
     * 清理未读数
     */
    protected void clearUnread(boolean clearAtFlag) {
        if (conversationModel.getUnreadCount() > 0
                || conversationModel.getLocalUnreadCount() > 0) {
            conversationModel.setUnReadCount(0);
            if (!clearAtFlag){
                conversationModel.setLocalUnreadCount(0);
            }
            saveToDatabase();
        }
        mMessageList.markAudioRead();
    }

    public void saveToDatabase() {
        ContentProviderHelper.updateValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI,
                mAccount.getLid(), "conversationId=?",
                new String[] { conversationModel.getConversationId() },
                conversationModel.getContentValues());
    }

    protected void insertToDatabase() {
        ContentProviderHelper.replaceValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI, mAccount.getLid(),
                conversationModel.getContentValues());
    }

    protected void deleteFromDatabase() {
        ContentProviderHelper.deleteValue(mContext, ConversationContract.ConversationColumns.CONTENT_URI,
                mAccount.getLid(), "conversationId=?",
                new String[] { conversationModel.getConversationId() });
        ContentProviderHelper.deleteValue(mContext, ImDatabaseTables.AtMessagesContract.CONTENT_URI,
                mAccount.getLid(), "conversationId=?",
                new String[] { conversationModel.getConversationId() });
    }

    public void loadMessages(final int size,
                             final IWxCallback callback) {
        mMessageList.loadPrevious(size, callback);
    }

    @Override
    public boolean isTop() {
        return conversationModel.getSetTopTime() > 0;
    }

    public void setTop(boolean isTop) {
        if (isTop) {
            long now = System.currentTimeMillis() / 1000;
            if (now <= lastTopTime) {
                // 避免时间相同而出错
                now = lastTopTime + 1;
            }
            lastTopTime = now;
            conversationModel.setTopTime(now);
        } else {
            conversationModel.setTopTime(0);

        }
    }

    public ConversationModel getConversationModel() {
        return conversationModel;
    }

    protected void notifyChanged() {
        conversationChangeListener.onConversationChanged(this);
    }

    protected void initMessage(YWMessage message) {
        if (message instanceof Message) {
            Message msg = (Message) message;
            if (TextUtils.isEmpty(msg.getAuthorId())) {
                msg.setAuthorId(AccountUtils.tbIdToHupanId(mAccount.getLid()));
                ContactInfo info = mAccount.getProfileService()
                        .getContactProfile(mAccount.getSid(), mAccount.getAppkey());
                if (info != null) {
                    msg.setAuthorName(info.getShowName());
                }
                if (TextUtils.isEmpty(msg.getAuthorName())) {
                    msg.setAuthorName(mAccount.getShowName());
                }
            } else {
                // 本地消息未读数累加
                conversationModel.setLocalUnreadCount(conversationModel.getLocalUnreadCount() + msg.getLocalMessageUnreadCount());
            }
            if (msg.getTime() <= 0) {
                msg.setTime(mAccount.getServerTime() / 1000);
            }
            msg.setConversationId(conversationModel.getConversationId());
            msg.setHasDownload(YWMessageType.DownloadState.success);
            if (!msg.getIsLocal()) {
                msg.setHasSend(YWMessageType.SendState.sending);
            }

            if (eServiceContact != null
                    && (!eServiceContact.isNeedByPass() || eServiceContact
                    .getGroupId() > 0)) {
                WxLog.d("Conversation", "eServiceContact ="
                        + eServiceContact.toString());
                if (eServiceContact.isNeedByPass()) {
                    msg.addMsgExInfo("es_flag", String.valueOf(1));
                } else {
                    msg.addMsgExInfo("es_flag", String.valueOf(0));
                }
                if (eServiceContact.getGroupId() > 0) {
                    msg.addMsgExInfo("es_groupid",
                            String.valueOf(eServiceContact.getGroupId()));
                }
            }

            if (eServiceContact == null && IMChannel.DEBUG && (IMChannel.getAppId() == 2)) {
                eServiceContact = new EServiceContact(getConversationId());
            }

            if ((!msg.getIsLocal()) && (!TextUtils.isEmpty(bypassInfo)) && eServiceContact != null) {// 接待信息不为空
                in:{
                    JSONObject jsonObject;
                    String itemId = null;
                    try {
                        jsonObject = new JSONObject(bypassInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break in;
                    }
                    itemId = jsonObject.optString("itemId");
                    if (TextUtils.isEmpty(itemId)) {
                        itemId = null;
                    }
                    String orderId = jsonObject.optString("orderId");
                    if (!TextUtils.isEmpty(orderId)) {
                        itemId = orderId;
                    }
                    String shopId = jsonObject.optString("shopId");// shopId>orderId>itemId(优先级)
                    if (!TextUtils.isEmpty(shopId)) {
                        itemId = shopId;
                    }
                    if (!TextUtils.isEmpty(itemId)) {
                        try {
                            String pullUser = jsonObject.optString("dispatchedNick");
                            long expired = jsonObject.optLong("expired");
                            if (!TextUtils.isEmpty(pullUser) && expired > 0) {
                                String lidPullUser = AccountUtils.getMainAccouintId(pullUser);
                                long msgSendTime = mAccount.getServerTime();
                                SharedPreferences preferences = IMPrefsTools.getPreferences(IMChannel.getApplication(), "BY_PASS_PREFS");
                                String userInfo = preferences.getString(lidPullUser, "");
                                if (!TextUtils.isEmpty(userInfo)) {
                                    String[] item = userInfo.split("_");
                                    if (item != null && item.length == 2) {
                                        String itemIdCache = item[0];
                                        long msgSendTimeCache = Long.parseLong(item[1]);
                                        // 1、不存在，则发
                                        // 2、存在，但已过期，则发
                                        boolean valid = false;
                                        // itemId不相等
                                        if (!itemId.equals(itemIdCache)) {
                                            valid = true;
                                        } else if (msgSendTime - msgSendTimeCache > expired * 1000) {// itemId相等
                                            valid = true;
                                        }
                                        if (valid || IMChannel.DEBUG) {
                                            msg.addMsgExInfo("enter_shop_info", bypassInfo);
                                            bypassInfo = null;// 重置为空，仅发送一次
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(lidPullUser, itemId + "_" + msgSendTime);
                                            editor.commit();
                                            WxLog.d("Conversation", "put enter_shop_info:" + bypassInfo);
                                        }
                                    }
                                } else if (TextUtils.isEmpty(userInfo)) {
                                    msg.addMsgExInfo("enter_shop_info", bypassInfo);
                                    bypassInfo = null;// 重置为空，仅发送一次
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(lidPullUser, itemId + "_" + msgSendTime);
                                    editor.commit();
                                    WxLog.d("Conversation", "put enter_shop_info:" + bypassInfo);
                                }
                            }
                        } catch (Throwable e) {
                            WxLog.e("Conversation", e.getMessage(), e);
                        }
                    }
                }

            }
            // feedback数据添加
            String feedbackAccount = IMPrefsTools.getStringPrefs(
                    IMChannel.getApplication(), "FeedbackAccount", "");
            if (!TextUtils.isEmpty(feedbackAccount)
                    && feedbackAccount.equals(msg.getConversationId())) {
                Map<String, String> map = msg.getMsgExInfo();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("msg_id", msg.getMsgId());
                    jsonObject.put("msg_type", msg.getSubType());
                    jsonObject.put("message", msg.getContent());
                    jsonObject.put("send_time", msg.getTime());
                    jsonObject.put("send_id", msg.getAuthorId());
                    if (map != null && map.get("parent_id") != null) {
                        jsonObject.put("parent_id", map.get("parent_id"));
                        map.remove("parent_id");
                    }
                    if (feedbackHelper != null) {
                        Map<String, String> feedbackInfoMap = feedbackHelper
                                .getFeedbackInfo(IMChannel.getApplication());
                        String fbCustomInfo = IMPrefsTools.getStringPrefs(
                                IMChannel.getApplication(), "FbCustomInfo");
                        if (!TextUtils.isEmpty(fbCustomInfo)) {
                            try {
                                feedbackInfoMap.put("feedback_message_attri",
                                        new JSONObject(fbCustomInfo).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (feedbackInfoMap != null && feedbackInfoMap.size() > 0) {
                            for (java.util.Map.Entry<String, String> entry: feedbackInfoMap.entrySet()){
                                jsonObject.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    jsonObject.put("os", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msg.addMsgExInfo("feedback_info", jsonObject.toString());
            }
            LogHelper.d("im@msgsend", "[Message-initMessage]init message authorId =" + msg.getAuthorId() + " time=" + msg.getTime() + " conversationId" + msg.getConversationId());
        }

    }

    /**
     * 更新消息发送状态等标记
     */
    public void updateMessage(Message message) {
        if (!MessageTimeUtil.isCustomTransMessage(message)) {
            ContentProviderHelper.updateValue(mContext,
                    ImDatabaseTables.MessageContract.CONTENT_URI, mAccount.getLid(),
                    "messageId=? and sendId=? and conversationId=?",
                    new String[]{String.valueOf(message.getMsgId()), message.getAuthorId(), message.getConversationId()},
                    message.getContentValues());
        }
    }

    /**
     * 更新消息真实已读状态
     */
    public void updateMessageReallyFlag(Message message) {
        ContentProviderHelper.updateValue(mContext,
                ImDatabaseTables.MessageContract.CONTENT_URI, mAccount.getLid(),
                "messageId=? and sendId=? and conversationId=?",
                new String[]{String.valueOf(message.getMsgId()), message.getAuthorId(), message.getConversationId()},
                message.getMsgReallyFlagContentValue());
    }

    public boolean onPushMessage(final List<IMsg> msgs, final long timestamp,
                                 final int newUnreadCount, final int oldUnreadCount, final boolean isMsgToMyPc) {
        boolean needNotify = false;
        if (msgs != null && msgs.size() > 0) {
            LogHelper.d("im@msgrecv",
                    "[MsgRecv-onPushMessage]timeStamp = " + timestamp);
            int num = msgs.size();
            if (mMessageList.pushMessages(getConversationId(), msgs)) {
                needNotify = true;
                WxLog.d("Conversation", "onPushMessage: " + msgs.toString());

                Iterator<IMsg> it = msgs.iterator();
                while (it.hasNext()) {
                    IMsg msg = it.next();
                    handleIncomingMessage(msg);
                    if (!MessageTimeUtil.shouldNotify(msg, timestamp, mAccount.getLid())) {
                        // 消息时间校验不通过，不计为未读
                        --num;
                        if (msg.getSubType() == WXType.WXTribeMsgType.updateMemberNick
                                .getValue())
                            it.remove();
                        LogHelper.d("im@msgrecv",
                                "[MsgRecv-onPushMessage]onPushMessage Not counting unread, msgTime = " + msg.getTime());
                    }
                    if (msg.getSecurityTips() != null && msg.getSecurityTips().size() > 0) {
                        //安全提示消息不计为未读
                        num -= msg.getSecurityTips().size();
                        LogHelper.d("im@msgrecv",
                                "[MsgRecv-onPushMessage]onPushMessage msg has SecurityTips");
                    }
                }

                if ((msgs != null) && (msgs.size() > 0)
                        && (msgs.get(0) instanceof IOfflineMsg)
                        && ((IOfflineMsg) msgs.get(0)).isOffline()) {
                    WxLog.d("Conversation", "is offline msg");
                } else {
                    WxLog.d("Conversation",
                            "unReadCount = " + newUnreadCount + " size = "
                                    + num + " conversaionModel.unreadCount = "
                                    + conversationModel.getUnreadCount());
                    // 信封计算未读数
                    if (newUnreadCount < 0) {
                        int unread = conversationModel.getUnreadCount();
                        conversationModel.setUnReadCount(num + unread);
                    } else {
                        conversationModel.setUnReadCount(newUnreadCount);
                    }

                }
            }
        }

        return needNotify;
    }

    private void handleIncomingMessage(IMsg msg) {
        Message message = mMessageList.convertMessage(msg);
        if (message != null) {
            checkAudioToTextTip(message);
        }
    }
    private void checkAudioToTextTip(Message message){
        boolean isAudioToTextOn = IMClient.getConfig().isAudioToTextOn();
        if(message.getSubType()==2 && IMChannel.getAppId()==2){
            YWAudioMessageBody audioMessageBody = (YWAudioMessageBody) message.getMessageBody();
            String audioText = audioMessageBody.getAudioText();
            if(!TextUtils.isEmpty(audioText)){
                if (isAudioToTextOn && FirstTimeUtil.isFirstTimeAfterInstallation(FirstTimeUtil.FirstTimeAction.AUDIO2TEXT_ON)) {
                    YWMessage textMessage = MessageFactory.createLocalMessage("可关闭语音自动转文字, 去设置");
                    ((Message)textMessage).setTime(message.getTime());
                    sendMessage(textMessage, 10L, new IWxCallback() {
                        @Override
                        public void onSuccess(Object... objects) {
                            broadcastScrollToBottom();
                        }
                        @Override
                        public void onError(int i, String s) {

                        }
                        @Override
                        public void onProgress(int i) {

                        }
                    });
                }else if (!isAudioToTextOn && FirstTimeUtil.isFirstTimeAfterInstallation(FirstTimeUtil.FirstTimeAction.AUDIO2TEXT_OFF)){
                    YWMessage textMessage = MessageFactory.createLocalMessage("长按消息，语音可以识别为文字");
                    ((Message)textMessage).setTime(message.getTime());
                    sendMessage(textMessage, 10L, new IWxCallback() {
                        @Override
                        public void onSuccess(Object... objects) {
                            broadcastScrollToBottom();
                        }
                        @Override
                        public void onError(int i, String s) {

                        }
                        @Override
                        public void onProgress(int i) {

                        }
                    });
                }
            }
        }
    }
    private void broadcastScrollToBottom() {
        Intent intent = new Intent("ACTION_SCROLL_TO_BOTTOM");
        intent.putExtra("cvsId", getConversationId());
        intent.putExtra("ignoreInterval", true);
        LocalBroadcastManager.getInstance(IMChannel.getApplication()).sendBroadcast(intent);
    }
    protected boolean onPushSystemMessage(final List<SystemMessage> msgs) {
        if (IMChannel.DEBUG) {
            WxLog.d("Conversation", "onPushSysMessage, unreadCount = "
                    + conversationModel.getUnreadCount());
        }
        return mMessageList.pushSystemMessages(getConversationId(), msgs,
                conversationModel.getUnreadCount());
    }

    protected boolean pushMessages(final List<IMsg> msgs, long timestap, int newUnreadCount,  boolean isMsgToMyPc) {
        return onPushMessage(msgs, timestap, -1, newUnreadCount, isMsgToMyPc);
    }

    /**
     * 更新最近消息
     */
    public IMsg updateLastMessage(int newUnReadCount, boolean bNotify,
                                  int oldUnreadCount, int timestap) {
        IMsg msg = mMessageList.getLastMessage();
        if (msg == null
                || msg.getSubType() == (WXType.WXTribeMsgType.updateMemberNick
                .getValue())) {
            return null;
        }
        IMAccount mIMAccount = IMClient.getAccount(mAccount.getSid(),
                mAccount.getAppkey());
        long actualLastTime = conversationModel.getMessageTime();
        long msgTime = msg.getTime();
        boolean noLastRct = MsgFeatureUtil.isNoLastRct(msg);
        if (msgTime >= actualLastTime && !noLastRct) {// noLastRct的消息不更新最近消息的正文
            String actualContent = ChatMessageUtils.getMessageSummary(
                    (YWMessage) msg, mAccount.getSid(),
                    conversationModel.getConversationType(), mIMAccount);
            conversationModel.setContent(actualContent);
            conversationModel.setLatestMessage((YWMessage) msg);
            conversationModel.setMessageTime(msgTime);
            conversationModel
                    .setLatestAuthorId(msg.getAuthorId());
            conversationModel
                    .setLastAuthorName(msg.getAuthorName());

            if (getConversationType() == YWConversationType.Tribe) {

                YWMessage pendingMsg = getPendingAtMessage();
                if (pendingMsg == null
                        || pendingMsg.getAtFlag() != 1
                        || msg.getAtFlag() == 1) {//未处理的@消息为空或新消息为@消息才置为@消息
                    if (msg.getAtFlag() > 0
                            && !msg.isAtMsgHasRead()
                            && !msg.getAuthorId().equals(mAccount.getLid())) {
                        ((TribeConversation) (this)).setPendingMessage((YWMessage) msg);
                        ((TribeConversation) (this)).setAtMsgId(msg.getMsgId());
                        ((TribeConversation) (this)).setHasAtMsg(true);
                    }
                }
            }
        }
        WxLog.d("Conversation", "bNotify:" + (bNotify && newUnReadCount > 0)
                + "needNotify:" + listeners.size());
        LogHelper.d("im@msgrecv", "[MsgRecv-updateConversation]bNotify:" + (bNotify && newUnReadCount > 0)
                + "needNotify:" + listeners.size());
        return msg;
    }

    /**
     * 用指定消息更新最近消息
     */
    protected IMsg updateLastMessageWith(int newUnReadCount, boolean bNotify,
                                         int oldUnreadCount, int timestap, Message msg) {
        if (msg != null) {
            long actualLastTime = conversationModel.getMessageTime();
            long msgTime = msg.getTime();
            if (msgTime >= actualLastTime) {
                if (TextUtils.equals(getConversationId(), "sysfrdreq")) {
                    if (msg instanceof YWSystemMessage) {
                        String content = msg.getContent();
                        String authorId = msg.getAuthorId();
                        String authorShortId = AccountUtils.getShortUserID(authorId);
                        if (!TextUtils.isEmpty(content)) {
                            conversationModel.setContent(authorShortId + "请求加你为好友:" + content);
                        } else {//对方留空白信息
                            conversationModel.setContent(authorShortId + "请求加你为好友");
                        }
                    }
                } else if(TextUtils.equals(getConversationId(), "sysTribe")){
                    conversationModel.setContent(ChatMessageUtils.getMessageSummaryForConversation(msg,
                            mAccount.getSid(),getConversationType()));
                } else {
                    // 消息正文计算
                    String actualContent = ChatMessageUtils
                            .getMessageSummaryForConversation(msg,
                                    mAccount.getSid(), conversationModel.getConversationType());
                    conversationModel.setContent(actualContent);
                }

                conversationModel.setLatestMessage((YWMessage) msg);
                conversationModel.setMessageTime(msgTime);
                conversationModel
                        .setLatestAuthorId(msg.getAuthorId());
                conversationModel
                        .setLastAuthorName(msg.getAuthorName());
            }
        }
        WxLog.d("Conversation", "bNotify:" + (bNotify && newUnReadCount > 0)
                + "needNotify:" + listeners.size());
        LogHelper.d("im@msgrecv", "[MsgRecv-updateConversation]bNotify:" + (bNotify && newUnReadCount > 0)
                + "needNotify:" + listeners.size());

        return msg;
    }

    /**
     * 是否已加载过消息
     */
    public boolean isLoaded() {

        return loaded;
    }

    public void setLoaded(boolean bLoad) {
        loaded = bLoad;
    }

    public Message getMessage(long msgId) {
        return mMessageList.addFailureNotice(msgId, true);
    }

    public Message getMessagesFrom(long fromMsgId, List<String> idList, int pagesize) {
        return mMessageList.addSendStatusMessages(fromMsgId, idList, true, pagesize);
    }

    public void onNeedAuthCheck(final long msgId, final String conversationId,
                                final String authCheckIds) {
        WxLog.d("Conversation", "cvsId:" + conversationId
                + ",mConversationModel.getConversationId():"
                + conversationModel.getConversationId());

        handler.post(new Runnable() {

            @Override
            public void run() {
                List<YWMessage> msgList = mMessageList.getList();
                for (YWMessage temp : msgList) {
                    if (temp.getMsgId() == msgId) {
                        ((Message) temp).setHasSend(YWMessageType.SendState.init);
                        updateMessage((Message) temp);
                        break;
                    }
                }
                for (AuthListener listener : authListeners) {
                    listener.onNeedAuthCheck(msgId, conversationId, authCheckIds);
                }
            }
        });
    }

    public boolean isSyncEnabled() {
        return false;
    }

    public void addConversationListener(ConversationListener listener) {
        conversationModel.addListener(listener);
    }

    public void removeConversationListener(ConversationListener listener) {
        conversationModel.removeListener(listener);
    }

    class UpdateCallback implements IWxCallback{
        private IWxCallback callback;

        UpdateCallback(IWxCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object... objects) {
            if(mMessageList.size() > 0) {
                IMsg msg;
                if (TextUtils.equals(getConversationId(), "sysfrdreq") || TextUtils.equals(getConversationId(), "sysTribe")) {
                    msg = mMessageList.getFirstMessage();
                } else {
                    msg = mMessageList.getLastMessage();
                }
                if(!MsgFeatureUtil.isNoLastRct(msg)) {
                    conversationModel
                            .setLatestAuthorId(msg.getAuthorId());
                    conversationModel
                            .setLastAuthorName(msg.getAuthorName());
                    if (TextUtils.equals(getConversationId(), "sysfrdreq")) {
                        if (msg instanceof YWSystemMessage) {
                            String content = msg.getContent();
                            String authorId = msg.getAuthorId();
                            String authorShortId = AccountUtils.getShortUserID(authorId);
                            if (!TextUtils.isEmpty(content)) {
                                conversationModel.setContent(authorShortId + "请求加你为好友:" + content);
                            } else {//对方留空白信息
                                conversationModel.setContent(authorShortId + "请求加你为好友");
                            }
                        }
                    } else if (TextUtils.equals(getConversationId(), "sysTribe")) {
                        conversationModel.setContent(ChatMessageUtils.getMessageSummaryForConversation((YWMessage)msg, mAccount.getSid(), getConversationType()));
                    } else {
                        conversationModel.setContent(ChatMessageUtils.getMessageSummaryForConversation((YWMessage)msg, mAccount.getSid(), getConversationType()));
                    }
                    conversationModel.setLatestMessage((YWMessage)msg);
                    conversationModel.setMessageTime(msg.getTime());

                    notifyChanged();
                }
            }
            if(callback != null) {
                callback.onSuccess(objects);
            }
        }

        @Override
        public void onError(int i, String s) {
            if(callback != null) {
                callback.onError(i, s);
            }
        }

        @Override
        public void onProgress(int i) {
            if(callback != null) {
                callback.onProgress(i);
            }
        }
    }

    public void sendMessage(YWMessage message, long mDelayTime,
                            final IWxCallback callback) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new WXRuntimeException("sendMessage 方法必须在UI线程调用");
        }

        if (!(message instanceof Message)) {
            throw new WXRuntimeException("发送的消息必须通过YWMessageFactory创建");
        }
        if (message.getSubType() == 9) {
            return;
        }
        if(message.getSubType() == 67){
            mSender.sendAutoReply(mAccount.getChannelAccount(), message, mDelayTime, callback);
        } else {

            if (!MessageTimeUtil.isCustomTransMessage(message) || message.getNeedSave()) {
                initMessage(message);
                String from = ((Message) message).getFrom();
                boolean isLocal = (!TextUtils.isEmpty(from) && from
                        .equals("local"));
                if (!isLocal) {
                    pendingMessages.add(message);
                }
                if (message != null && message.getSubType() == 1) {
                    WxLog.i("imagecky", "Conversation sendMessage 添加到mMessageList msgid="
                            + message.getMsgId());
                }
                if (message.getSubType() != 65360) {
                    if (mMessageList.addMessage(message, true)) {
                        conversationModel.setLatestAuthorId(message
                                .getAuthorId());
                        conversationModel.setLastAuthorName(message.getAuthorName());
                        conversationModel.setContent(ChatMessageUtils.getMessageSummaryForConversation(message,
                                mAccount.getSid(),getConversationType()));
                        conversationModel.setLatestMessage(message);
                        conversationModel.setMessageTime(message.getTime());

                        notifyChanged();
                    }
                }
            }
        }

    }

    public void onMessageSending(YWMessage message, IWxCallback callback) {

    }

    public void onSendFailed(YWMessage msg, IWxCallback callback, final int errCode,
                             final String description) {
        String conversationId = msg.getConversationId();
        if(!TextUtils.isEmpty(conversationId)) {
            if (conversationId.startsWith("tribe") && errCode == 21) {// 敏感词21
                YWMessage message = MessageFactory.createLocalMessage("您的消息无法发送给对方，因其中可能包含了恶意网址、违规广告及其他类关键词，请停止发送类似消息");
                sendMessage(message, 120, null);
            }
        }

        ((Message) msg).setHasSend(YWMessageType.SendState.failed);
        mListenerNotifier.onListChanged();
        if(!TextUtils.isEmpty(conversationId)) {
            updateMessage((Message) msg);
        }

        if (callback != null) {
            callback.onError(errCode, description);
        }
        MessageProcessor messageInterceptor = getMessageInterceptor();
        if (messageInterceptor != null) {
            messageInterceptor.onSendStateChanged(this, msg,
                    YWMessageType.SendState.failed);
        }
        removePendingMessage(msg);
    }

    public List<YWMessage> loadLatestMessages(int size, IWxCallback callback) {
        pageSize = size;
        mMessageList.refreshList(size, new UpdateCallback(callback));
        reloadCloudMessagesIfNeeded();
        return mMessageList.getList();
    }

    public void syncCloudMessages(int size) {
        mMessageList.fetchCloudHistory(size, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                if (result != null && result.length > 0) {
                    List<YWMessage> messages = (List<YWMessage>) result[0];
                    if (messages != null && !messages.isEmpty()) {
                        YWMessage firstCloudMessage = messages.get(0);
                        YWMessage lastCloudMessage = getLastMessage();
                        if (lastCloudMessage != null && firstCloudMessage != null
                                && firstCloudMessage.getTime() > lastCloudMessage.getTime()) {
                            getConversationModel().setLatestMessage(firstCloudMessage);
                        }
                    }
                }
            }

            @Override
            public void onError(int errCode, String description) {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }


    private void reloadCloudMessagesIfNeeded() {
        if (mAccount.getSettings().getIntPrefsOrDefault(IMChannel.getApplication(), "EnableReloadCloudMessage", 1) == 1
                && (getConversationType() == YWConversationType.P2P || getConversationType() == YWConversationType.SHOP)) {
            mAccount.getReadTimes().getReadTime(getConversationId(), new IWxCallback() {
                @Override
                public void onSuccess(final Object... result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                ReadTimeItem readTimeItem = (ReadTimeItem) result[0];
                                if (readTimeItem != null && getLastMessage() != null
                                        && (getLastMessage().getTime() < readTimeItem.getLastMsgTime())) {
                                    syncCloudMessages(20);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(int errCode, String description) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        }
    }

    public void deleteAllMessages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new WXRuntimeException("deleteAllMessage 方法必须在UI线程调用");
        }

        mMessageList.removeAll();
        conversationModel.setContent("");
        conversationModel.setLastAuthorName("");
        conversationModel.setLatestAuthorId("");
        conversationModel.setLatestMessage((YWMessage) null);
        saveToDatabase();
    }

    public void deleteMessage(YWMessage message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new WXRuntimeException("deleteMessage 方法必须在UI线程调用");
        }

        IMsg message2 = mMessageList.removeMessage((IMsg) message, true);
        if (message2 != null) {
            if (message2 != message) {
                conversationModel
                        .setContent(ChatMessageUtils.getMessageSummaryForConversation((YWMessage) message2, mAccount.getSid(), conversationModel.getConversationType()));
                conversationModel.setLatestMessage((YWMessage) message2);
                conversationModel
                        .setLatestAuthorId(message2.getAuthorId());
                conversationModel
                        .setLastAuthorName(message2.getAuthorName());
            }
        } else {
            conversationModel.setLatestMessage((YWMessage) null);
            conversationModel.setContent("");
            conversationModel.setLatestAuthorId("");
            conversationModel.setLastAuthorName("");
        }
        saveToDatabase();
    }

    /**
     * 增加会话监听器
     */
    public void addListener(SyncListener2 listener) {
        listeners.add(listener);
    }

    /**
     * 移除会话监听器
     */
    public void removeListener(SyncListener2 listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            // 如果监听的UI都不存在了，也就不需要更新界面. 则清空messagelist
            mMessageList.clear();
            mMessageList.recycle();
        }
    }

    /**
     * 先将本地源文件拷贝到应用文件目录再发送，不影响原文件
     */
    private void prepareMessageAndSend(final YWMessage b, final long ax,
                                       final IWxCallback callback) {
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                String content = b.getContent();
                if (!content.startsWith("http")) {
                    String path = StorageConstant.getFilePath()
                            + File.separator + WXUtil.getMD5FileName(content);
                    if (WXFileTools.copyFile(new File(content),
                            new File(path))) {
                        b.setContent(path);
                        if (content.startsWith(
                                StorageConstant.getCustomExpressionPath())
                                ) {
                            ((Message) b).setPreviewUrl(path);
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(b, ax, callback);
                    }
                });

            }
        });
    }

    @Override
    public MessageSender getMessageSender() {
        return sendHandler;
    }

    @Override
    public MessageSource getMessageLoader() {
        return delegate;
    }

    private MessageSender sendHandler = new MessageSenderBase() {

        @Override
        public void send(final YWMessage b, long ax, final IWxCallback callback) {
            Message message = (Message) b;
            message.setTime(mAccount.getServerTime() / 1000);
            if (message.getSubType() == 1
                    && TextUtils.isEmpty(message.getMimeType())
                    && !message.getContent().startsWith("http")) {
                // 本地图片文件已被删除
                ChatConversation.this.deleteMessage(b);
            } else {
                MessageProcessor messageInterceptor = getMessageInterceptor();
                final YWMessage msg;
                if (messageInterceptor != null) {
                    msg = messageInterceptor.transform(ChatConversation.this, b);
                } else {
                    msg = b;
                }
                final IWxCallback o = new IWxCallback() {

                    @Override
                    public void onSuccess(Object... result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                        MessageSendStatistics.onSendSuccess(mAccount, getConversationId(), b, mAccount
                                .getServerTime());
                    }

                    @Override
                    public void onError(int errCode, String description) {
                        if (callback != null) {
                            callback.onError(errCode, description);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                    }
                };
                if (msg != null) {
                    if (TextUtils.isEmpty(msg.getAuthorId())
                            && msg instanceof Message
                            && mAccount != null
                            && mAccount.getLid() != null) {
                        // 对于有些发消息接口没有设置authorId的，这里进行补充
                        ((Message) msg).setAuthorId(AccountUtils
                                .tbIdToHupanId(mAccount.getLid()));
                    }

                    if (msg.getSubType() != 1 && msg.getSubType() != 4
                            || msg.getContent().startsWith(StorageConstant.getFilePath())) {
                        ChatConversation.this.sendMessage(msg, ax, o);
                    } else {
                        ChatConversation.this.prepareMessageAndSend(msg, ax, o);
                    }

                    MessageSendStatistics.onSend(mAccount, getConversationId(), msg,
                            mAccount.getServerTime());
                }
            }
        }
    };


    private MessageSource delegate = new MessageSource() {

        @Override
        public void loadMoreMessages(IWxCallback callback) {
            ChatConversation.this.loadMessages(pageSize, callback);
        }

        @Override
        public List<YWMessage> loadLatestMessages(int size, IWxCallback callback) {

            return ChatConversation.this.loadLatestMessages(size, callback);
        }

        @Override
        public void addListener(SyncListener2 listener) {
            ChatConversation.this.addListener(listener);
        }

        @Override
        public void removeListener(SyncListener2 listener) {
            ChatConversation.this.removeListener(listener);
        }
    };



    public BaseModel createDefaultHandler() {
        return new ConversationBase() {};
    }

    @Override
    public YWMessage getLastMessage() {
        return conversationModel.getLatestMessage();
    }

    public YWMessage getPendingAtMessage() {
        return null;
    }

    public void setDraft(String draft) {
        saveDraft(draft, false);

    }

    public void saveDraft(String draft, boolean saveToDatabase) {
        conversationModel.setDraft(draft);
        if (saveToDatabase) {
            WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

                @Override
                public void run() {
                    saveToDatabase();
                }
            });
        }
    }

    @Override
    public int compareTo(Object another) {
        return compareConversations((ChatConversation) another);
    }

    public String getFirstChar() {
        return firstChar;
    }

    public boolean isFirstCharEnglish() {
        return isFirstCharEnglish;
    }

    public String getShowName() {
        return conversationModel.getConversationName();
    }

    public int compareConversations(ChatConversation conversation2) {
        if (conversation2 == null) {
            return -1;
        }
        boolean firstCharEnglish1 = isFirstCharEnglish();
        boolean firstCharEnglish2 = conversation2.isFirstCharEnglish();
        if (!firstCharEnglish1) {
            if (firstCharEnglish2) {
                return 1;
            }
        } else if (!firstCharEnglish2) {
            return -1;
        }
        int ret = collator.compare(getFirstChar(), conversation2.getFirstChar());
        if (ret == 0) {
            if (getShowName() == null) {
                ret = (conversation2.getShowName() == null ? 0 : 1);
            } else if (conversation2.getShowName() != null) {
                ret = collator.compare(getShowName(), conversation2.getShowName());
            } else {
                ret = -1;
            }
        }
        return ret;
    }

    public class SendCallback implements IWxCallback {
        protected YWMessage message;
        private IWxCallback callback;
        private ChatConversation conversation;

        public SendCallback(YWMessage message, IWxCallback callback, ChatConversation conversation) {
            this.message = message;
            this.callback = callback;
            this.conversation = conversation;
        }

        @Override
        public void onSuccess(Object... object) {
            WxLog.d("Conversation" + UploadManager.TAG,
                    "msgId = " + message.getMsgId() + ", sendState = " + message.getHasSend());
            ((Message) message).setHasSend(YWMessageType.SendState.sended);
            if (message.getSubType() == 65360) {
                MessageConverter helper = MessageConverter.getInstance(mAccount.getLid());
                helper.setAccount(mAccount);
                Message matched = helper.unpackWithdrawMessage(mMessageList.getList(), null, message);
                if (matched != null) {
                    message = matched;
                }
            }
            findSentMessage();
            updateMessage((Message) message);
            HandlerInstance.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTaskRunner().execute(new Runnable() {
                        @Override
                        public void run() {
                            YWMessage sent = findSentMessage();
                            ((Message) sent).setHasSend(YWMessageType.SendState.sended);
                            removePendingMessage(sent);
                        }
                    });
                    deleteLocalMediaFiles();
                }
            });
            mListenerNotifier.onListChanged();
            if (callback != null) {
                callback.onSuccess(object);
            }
            MessageProcessor messageInterceptor = getMessageInterceptor();
            if (messageInterceptor != null) {
                messageInterceptor.onSendStateChanged(conversation, message, YWMessageType.SendState.sended);
            }
            checkAudioToTextTip((Message) message);
        }

        // 发送成功后删除本地媒体缓存文件
        private void deleteLocalMediaFiles() {
            if (isMediaMessage()) {
                String localPath = ((Message) message).getLocalPath();
                if (TextUtils.isEmpty(localPath) || message.getSubType() != 3
                        || localPath.contains("cache/taorecorder_video")) {
                    if (!TextUtils.isEmpty(localPath)) {
                        File file = new File(localPath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                            if (UploadManager.UPDEV) {
                                WxLog.d(UploadManager.TAG, localPath + " >> deleted ");
                            }
                        } else if (UploadManager.UPDEV) {
                            WxLog.d(UploadManager.TAG, localPath + " >> does'nt exist ");
                        }
                    } else if (UploadManager.UPDEV) {
                        WxLog.d(UploadManager.TAG, "msgid = " + message.getMsgId() + " >> localPath empty ");
                    }
                    String localPreviewPath = ((Message) message).getLocalPreviewPath();
                    if (!TextUtils.isEmpty(localPreviewPath)) {
                        File file = new File(localPreviewPath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                            if (UploadManager.UPDEV) {
                                WxLog.d(UploadManager.TAG, localPreviewPath + " >> deleted ");
                            }
                        } else if (UploadManager.UPDEV) {
                            WxLog.d(UploadManager.TAG, localPreviewPath + " >> does'nt exist ");
                        }
                    } else if (UploadManager.UPDEV) {
                        WxLog.d(UploadManager.TAG, "msgid = " + message.getMsgId() + " >> localPreviewPath empty ");
                    }
                }
            }
        }

        // 在消息列表中找到同一条消息并同步发送结果
        private YWMessage findSentMessage() {
            YWMessage result = this.message;
            if (isMediaMessage()) {
                List<YWMessage> list = conversation.getMessageList().getList();
                Iterator<YWMessage> iterator = new ArrayList<YWMessage>(list).iterator();
                boolean found = false;
                while (iterator.hasNext()) {
                    YWMessage item = iterator.next();
                    if (item.getMsgId() == this.message.getMsgId()) {
                        result = item;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ((Message) result).setHasSend(YWMessageType.SendState.sended);
                    result.setContent(this.message.getContent());
                    ((Message) result).setPreviewUrl(((Message) this.message).getImagePreUrl());
                }
                return result;
            }
            return result;
        }

        private boolean isMediaMessage() {
            return !(message instanceof Message) || !((Message) message).isKeepMediaLocalData()
                    ? message.getSubType() == 2 || message.getSubType() == 4 || message.getSubType() == 1 || message.getSubType() == 3
                    : false;
        }

        @Override
        public void onProgress(int progress) {
            WxLog.d("Conversation", "progress" + progress);
            if (callback != null) {
                callback.onProgress(progress);
            }
        }

        @Override
        public void onError(int code, String info) {
            onSendFailed(message, callback, code, info);
        }
    }

    class ReadCallback implements IWxCallback {
        private IWxCallback mCallback;
        private List<YWMessage> messages;
        private boolean fromGetRequest = false;

        /**
         * @param fromGet   GET请求回调
         */
        ReadCallback(List<YWMessage> messages, IWxCallback mCallback,
                     boolean fromGet) {

            this.mCallback = mCallback;
            this.messages = messages;
            this.fromGetRequest = fromGet;
        }

        private void parseResult(String json) {
            try {

                JSONObject jsonObj = new JSONObject(json);
                JSONObject resultObj = jsonObj.getJSONObject("result");
                JSONArray msgsArray = resultObj.getJSONArray("msgs");
                for (int i = 0; i < msgsArray.length(); i++) {
                    JSONObject jb = msgsArray.getJSONObject(i);
                    // 返回的readflag为0，说明服务器一句不认msg
                    if (jb.getInt("readflag") == 0) {
                        // 针对此类消息不标记已阅状态
                        continue;
                    }
                    long uuid = jb.getLong("uuid");
                    jb.getLong("time");
                    Boolean found = false;
                    for (YWMessage temp : messages) {
                        long msgId = temp.getRealMsgId() != 0 ? temp
                                .getRealMsgId() : temp.getMsgId();
                        if (msgId == uuid && !MessageTimeUtil.isCustomTransMessage(temp)) {
                            found = true;
                            temp.setMsgReadStatus(1);
                            updateMessageReallyFlag((Message) temp);
                            break;
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onSuccess(found);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                WxLog.d("Conversation", "json=" + json);
            }
        }

        @Override
        public void onSuccess(final Object... result) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    WxLog.d("Conversation", "msgReallyReaded success isGetMsgReaded=" + fromGetRequest);
                    if (fromGetRequest) {
                        if (result[0] instanceof String) {
                            String json = result[0].toString();
                            parseResult(json);
                        }
                    } else {
                        String info = "";
                        try {
                            CascRspSiteApp app = (CascRspSiteApp) result[0];
                            String json = app.getRspData();
                            JSONObject jb = new JSONObject(json);
                            int resultCode = jb.getInt("code");
                            if (resultCode == 0) {
                                // 设置已读命令成功后直接将消息设置为已读状态
                                Boolean found = false;
                                for (YWMessage temp : messages) {
                                    if (!MessageTimeUtil.isCustomTransMessage(temp)) {
                                        found = true;
                                        temp.setMsgReadStatus(1);
                                        updateMessageReallyFlag((Message) temp);
                                    }
                                }
                                if (mCallback != null) {
                                    mCallback.onSuccess(found);
                                }
                                return;
                            } else {
                                info = " code=" + jb.getInt("code");
                            }
                        } catch (Exception e) {
                            info = e.getMessage();
                        }
                        // 如果返回失败的情况
                        if(mCallback != null){
                            mCallback.onError(0, info);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final int code, final String info) {
            if (mCallback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        WxLog.d("Conversation",
                                "msgReallyReaded error isGetMsgReaded=" + fromGetRequest
                                        + " code=" + code + "  info=" + info);
                        mCallback.onError(code, info);
                    }
                });
            }
        }

        @Override
        public void onProgress(final int progress) {
            if (mCallback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onProgress(progress);

                    }
                });
            }

        }
    }

    @Override
    public void setMessagesRead(List<YWMessage> messages, IWxCallback callback) {
        final ReadCallback wrapper = new ChatConversation.ReadCallback(
                messages, callback, false);
        List<IMsg> imsgs = new ArrayList<IMsg>();
        for (YWMessage tem : messages) {
            imsgs.add(tem);
        }
        SocketChannel.getInstance()
                .reqSetMsgReaded(mAccount.getChannelAccount(), imsgs, wrapper);
    }

    public void onMessagesRead(List<IMsg> messages) {
        YWMessage lastMessage = getLastMessage();
        List<YWMessage> msgList = getMessageList().getList();
        for (IMsg msg : messages) {
            if (lastMessage != null && lastMessage.getMsgReadStatus()!=1 && ((Message)lastMessage).getRealMsgId() == msg.getRealMsgId() && !MessageTimeUtil.isCustomTransMessage(lastMessage)) {
                lastMessage.setMsgReadStatus(1);
                updateMessageReallyFlag((Message) lastMessage);
            }
            for (YWMessage temp : msgList) {
                if (temp != lastMessage && !MessageTimeUtil.isCustomTransMessage(temp) && temp.getMsgId() == msg.getMsgId()
                        && temp.getTime() == msg.getTime()
                        && temp.getMsgReadStatus() != 1) {
                    WxLog.d("Conversation", "msgreallyreaded setFlag=1");
                    temp.setMsgReadStatus(1);
                    updateMessageReallyFlag((Message) temp);
                    break;
                }
            }
        }
        getMessageList().notifyListeners();
    }

    public ConversationExtra getConversationExtra(){
        return getConversationModel().getDraft();
    }

}

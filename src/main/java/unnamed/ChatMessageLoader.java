/*
 * Loads and watches the message list of one chat conversation for the UI. The conversation is
 * looked up once from the IM account and then cached. loadOriginalMessages asks the loader for
 * more messages, and loadHistory returns the latest ones and marks the other side's unread ones
 * read. Results reach the MessageUpdateListener given to setListener. registerListener attaches a
 * conversation listener that forwards updates unless a load is running, and unregisterListener
 * detaches it.
 */
package unnamed;

import android.util.Log;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.utils.RuntimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageLoader extends BaseModel implements MessagePresenter {
    private String userId;
    private String mTargetUserIconUrl;
    private ChatConversation conversation;
    private SyncListener2 conversationListener;
    private MessageUpdateCallbacks.MessageUpdateListener listener;
    /**
     * True from the start of loadOriginalMessages until its success or error callback;
     * ConversationListener skips update notifications while it is set.
     */
    private boolean loading = false;

    public ChatMessageLoader(String userId, String targetUserIconUrl) {
        this.userId = userId;
        this.mTargetUserIconUrl = targetUserIconUrl;
    }



    public void setListener(MessageUpdateCallbacks.MessageUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * On the first call this fetches the conversation from the account's conversation manager,
     * keyed by a WxUserInfo built from userId and the icon URL; later calls return the cached
     * instance.
     */
    public ChatConversation getConversation() {
        if (conversation == null) {
            //根据userId获取会话
            conversation = IMManager.getInstance().getAccount().getCore().getConversationManager().getConversation(new WxUserInfo(userId, mTargetUserIconUrl));
        }
        return conversation;
    }

    public void loadOriginalMessages() {
        if (conversation == null) {
            conversation = getConversation();
        }

        // Set before the request so change events arriving during the load do not trigger a second
        // refresh; the progress callback leaves it set.
        loading = true;
        conversation.getMessageLoader().loadMoreMessages(new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                if (listener != null) {
                    // Only the first result element is checked; a null result, an empty array or a
                    // null first element all report false.
                    boolean hasOriginalMessages = result != null && result.length > 0 && result[0] != null;
                    listener.updateOriginalWXMessages(hasOriginalMessages);
                }
                loading = false;
            }

            @Override
            public void onError(int errCode, String description) {
                loading = false;
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }


    /*
    * 加载历史消息
    *
    * */
    public List<YWMessage> loadHistory(int start) {
        if (conversation == null) {
            conversation = getConversation();
        }

        //开始加载消息
        List<YWMessage> msgs =  conversation.getMessageLoader().loadLatestMessages(start, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                Log.i("WangXin","success...");
                // The callback's first element is taken as the loaded message list, and only it is
                // passed to markRead.
                if (result.length > 0) {
                    markRead(((List<YWMessage>)result[0]));
                }

                if (listener != null) {
                    listener.updateLatestWXMessages();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e("WangXin","Load message failed as " + msg);
            }

            @Override
            public void onProgress(int progress) {
                Log.i("WangXin","Loading...");
            }
        });
        Log.d("WangXin","History message size: " + msgs.size());
        return msgs;
    }

    private void markRead(List<YWMessage> contentList) {
        try {
            List<YWMessage> readMessageSet = new ArrayList<YWMessage>();

            // Keeps messages whose author id differs from the current nickname and whose read
            // status is 0, so the user's own messages are skipped.
            for (YWMessage msg : contentList) {
                if (!msg.getAuthorUserId().equals(RuntimeUtils.getInstance().getNickName()) && msg.getMsgReadStatus() == 0) {
                    readMessageSet.add(msg);
                }
            }

            // Reports the filtered list to the conversation without acting on the outcome; any
            // exception in the filtering or in this call is swallowed by the surrounding catch.
            conversation.setMessagesRead(readMessageSet, new IWxCallback() {
                @Override
                public void onSuccess(Object... arg0) {

                }

                @Override
                public void onProgress(int arg0) {

                }

                @Override
                public void onError(int code, String desc) {

                }
            });
        }catch (Throwable e1) {

        }
    }


    //监听会话变化例如有新消息了
    public void registerListener() {
        // Returns before touching getConversation, which dereferences the IM instance and its
        // account.
        if (IMManager.getInstance() == null || IMManager.getInstance().getAccount() == null) {
            return;
        }

        if (conversation == null) {
            conversation = getConversation();
        }

        // One listener instance is created and reused, so unregisterListener removes the same
        // object that was added.
        if (conversationListener == null) {
            conversationListener = new ConversationListener(conversation);
        }
        conversation.getMessageLoader().addListener(conversationListener);
    }

    public void unregisterListener() {
        // Does nothing if registerListener never ran or returned early.
        if (conversation != null && conversationListener != null) {
            conversation.getMessageLoader().removeListener(conversationListener);
        }
    }

    class ConversationListener implements SyncListener2 {

        private ChatConversation conversation;

        public ConversationListener(ChatConversation conversation) {
            this.conversation = conversation;
        }

        @Override
        public void onItemUpdated() {
            Log.i("WangXin","onItemUpdated...");

            // Held back while loadOriginalMessages is in flight; that load's success callback
            // notifies the listener itself.
            if (listener != null && !loading) {
                listener.updateLatestWXMessages();
            }
        }

        @Override
        public void onItemComing() {
            Log.i("WangXin","onItemComing...");

        }

        //对方输入状态
        @Override
        public void onInputStatus(byte status) {
            Log.i("WangXin","onInputStatus...");
        }

    }



    /**
     * Identifies the chat partner when the conversation is looked up; the shown name is the user
     * id itself, and the app key is read from IMManager on each call.
     */
    static class WxUserInfo implements ContactInfo {

        private String mUserId;
        private String mIconUrl;

        public WxUserInfo(String userId, String iconUrl) {
            mUserId = userId;
            mIconUrl = iconUrl;
        }


        @Override
        public String getUserId() {
            return mUserId;
        }

        @Override
        public String getAppKey() {
            return IMManager.getInstance().getAppKey();
        }

        @Override
        public String getAvatarPath() {
            return mIconUrl;
        }

        @Override
        public String getShowName() {
            return mUserId;
        }
    }

}

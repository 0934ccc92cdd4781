/*
 * A tribe chat that keeps @ state set from outside and sends messages through the tribe plugin.
 * sendMessage first lets the base class handle the message locally. Then, for messages that go
 * out, it wraps the caller's callback twice and hands the message and the numeric tribe id to the
 * plugin's sender. When the plugin or its sender is missing, the callback chain fails at once with
 * code -1.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * The chat of a tribe (id: "tribe" + tribe id), built by the tribe plugin's bridge. It keeps the
 * @ message of the tribe not handled yet. Sent messages go to the tribe through the tribe plugin's
 * sender (chunked media upload, then the tribe send); the answer (ImRspTribe, 21: refused) sets
 * the send state and server time.
 */
public class TribeConversation extends ChatConversation {

    /**
     * Set through setPendingMessage and returned by getPendingAtMessage; atMsgId and hasAtMsg are
     * only stored by the code here, with no reader of their own.
     */
    private YWMessage pendingAtMessage;
    private long atMsgId;
    private boolean hasAtMsg;

    protected TribeConversation(Account account, Conversation.ConversationChangeListener listener,
                                ConversationModel model, Context context) {
        super(account, listener, model, context);
    }

    public void setPendingMessage(YWMessage message) {
        pendingAtMessage = message;
    }

    public void setAtMsgId(long msgId) {
        atMsgId = msgId;
    }

    public void setHasAtMsg(boolean hasAtMsg) {
        this.hasAtMsg = hasAtMsg;
    }

    @Override
    public YWMessage getPendingAtMessage() {
        return pendingAtMessage;
    }

    @Override
    public void sendMessage(YWMessage message, long timeoutInSeconds, IWxCallback callback) {
        super.sendMessage(message, timeoutInSeconds, callback);
        // Same filter as the P2P chat, so a tip, a local message or a self-handled kind stops
        // after the base handling.
        if (!P2PConversation.goesToNetwork(message)) {
            return;
        }
        // sendType 2: the tribe path of the channel's send callback
        IWxCallback sendCallback = new ChannelMessageSender().new SendCallback(message, 2,
                new SendCallback(message, callback, this));
        TribePluginProvider tribe = TribePluginWxSdkLoader.getInstance().getTribeWxSdk();
        // Either the plugin or its sender may be absent; both cases take the error branch below.
        TribeMessageSender sender = tribe == null ? null : tribe.getTribeConfigApi();
        if (sender == null) {
            // Fails through the wrapped callback instead of throwing, with code -1 and no network
            // call.
            sendCallback.onError(-1, "tribe plugin not installed");
            return;
        }
        // The id is "tribe" followed by the number, and "tribe" has five characters, so
        // "tribe12345" gives 12345; a non-numeric rest throws NumberFormatException here.
        long tribeId = Long.parseLong(getConversationId().substring(5));
        // A new ChunkPositionImpl built from the context and the account's lid goes with each
        // send, together with the double-wrapped callback.
        sender.sendTribeChunkMessage(mAccount.getChannelAccount(), new ChunkPositionImpl(mContext, mAccount.getLid()), sendCallback,
                message, tribeId, 0);
    }
}

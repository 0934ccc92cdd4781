/*
 * Sends a one-to-one message in two phases. The base class handles the message locally first.
 * Then, for messages that really go out, the channel sender delivers it with a SendCallback that
 * updates the message and forwards the result to the caller's callback. goesToNetwork is also used
 * by TribeConversation, so changing it changes both kinds of chat.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * The chat with one person (id: the peer's full user id). After ChatConversation has put a sent
 * message into the list, the message goes to the peer over the channel (mSender: upload of its
 * media, then the P2P send); the answer sets its send state and server time (SendCallback), a
 * failure leaves it failed.
 */
public class P2PConversation extends ChatConversation {

    protected P2PConversation(Account account, Conversation.ConversationChangeListener listener,
                              ConversationModel model, Context context) {
        super(account, listener, model, context);
    }

    @Override
    public void sendMessage(YWMessage message, long timeoutInSeconds, IWxCallback callback) {
        // Called for every message, so local and self-handled kinds still get the base handling
        // even though they never reach the network.
        super.sendMessage(message, timeoutInSeconds, callback);
        if (goesToNetwork(message)) {
            mSender.sendMessage(mAccount.getChannelAccount(), getConversationId(), message, timeoutInSeconds,
                    new SendCallback(message, callback, this));
        }
    }

    /**
     * Whether ChatConversation left the send of message to the conversation kind: not a local
     * message (a tip, or one marked local) and not one of the kinds it handles itself (9 never
     * sent, 67 the auto reply).
     */
    static boolean goesToNetwork(YWMessage message) {
        // All four checks must pass: a message whose sender is "local" stays local even when
        // getIsLocal is false.
        return message.getSubType() != 9 && message.getSubType() != 67 && !message.getIsLocal()
                && !"local".equals(message.getFrom());
    }
}

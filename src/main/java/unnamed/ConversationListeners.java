/*
 * Sends a conversation's messages, or an auto reply, for an account, waiting up to the given
 * number of seconds and reporting the outcome through the IWxCallback.
 */
package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

/**
 * Sends a conversation's messages over the channel (ChannelMessageSender).
 */
public interface ConversationListeners {

    void sendMessage(EgoAccount account, String conversationId, YWMessage message, long timeoutInSeconds,
                     IWxCallback callback);

    void sendAutoReply(EgoAccount account, YWMessage message, long timeoutInSeconds, IWxCallback callback);
}

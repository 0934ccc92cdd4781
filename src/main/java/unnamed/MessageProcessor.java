/*
 * Hook that can replace a message for a conversation and is told when the message's send state
 * changes.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;

public interface MessageProcessor {

    YWMessage transform(final Conversation conversation, final YWMessage message);

    void onSendStateChanged(final Conversation conversation, final YWMessage message, final YWMessageType.SendState state);
}

/*
 * Sends one message with a timeout and reports the outcome through IWxCallback.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

public abstract class MessageSender {
    public abstract void send(final YWMessage message, final long timeout, final IWxCallback callback);
}

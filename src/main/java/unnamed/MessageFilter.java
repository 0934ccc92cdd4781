/*
 * Decides whether a message is accepted for a given conversation.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWMessage;

public interface MessageFilter {

    boolean accept(final Conversation conversation, final YWMessage message);
}

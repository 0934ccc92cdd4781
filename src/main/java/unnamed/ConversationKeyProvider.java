/*
 * Builds a conversation key from a message, an app key and a conversation type.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;

public interface ConversationKeyProvider {

	public String buildKey(final YWMessage message, final String appKey, final YWConversationType type);
}

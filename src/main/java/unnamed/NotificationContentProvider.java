/*
 * Single-method hook: given the message, a summary text and the conversation type, it returns the
 * text shown for a short video message.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;

/**
 * Implemented by an injected dependency that supplies the notification and conversation-list text
 * of a short video message.
 */
public interface NotificationContentProvider {
    String getShortVideoNotificationAndConversationContentString(YWMessage message, String summary, YWConversationType conversationType);
}

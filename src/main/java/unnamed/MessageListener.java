/*
 * One-method listener; each call carries one sender's ContactInfo together with that sender's new
 * messages.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * Told of new messages of one account, per sender.
 */
public interface MessageListener {

    void onNewMessages(ContactInfo contactInfo, List<YWMessage> messages);
}

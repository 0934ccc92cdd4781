/*
 * Joins the contact-service view of a conversation list with the channel listener for pushed
 * messages. It adds lookup of a contact's conversation, the set of sync listeners, the tribe
 * bridge and the send interceptor.
 */
package unnamed;

import com.alibaba.mobileim.channel.service.IChannelListener;

import java.util.Set;

/**
 * The conversation manager of one account (Account.getConversationManager(),
 * IMAccount.getContactService()): the conversation list with its listeners, the conversation of a
 * contact, the tribe bridge and the send interceptor. The account hands it the channel's message
 * pushes (contact operations go to ContactManager instead, so its onContactNotify is not called by
 * the account).
 */
public interface ConversationManager extends ContactService, IChannelListener {

    ChatConversation getConversation(ContactInfo contactInfo);

    Set<SyncListener> getSyncListeners();

    TribeMessageBridge getTribeBridge();

    /** The interceptor of outgoing messages, or null. */
    MessageProcessor getMessageInterceptor();
}

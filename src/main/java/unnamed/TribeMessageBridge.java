/*
 * Bridge for group messaging that builds ChatConversation objects from an account, change listener
 * and conversation model, handles incoming TribePacket data with a PacketCallback, receives
 * TribeEvent notifications, and looks up sessions by group id.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.lib.presenter.account.Account;

public interface TribeMessageBridge {

    ITribeMessageCallback getMessageCallback();

    ChatConversation createMessage(Account account, Conversation.ConversationChangeListener params, ConversationModel messageContext);

    void handleMessage(Account account, TribePacket packet, PacketCallback callback);

    void handleEvent(TribeEvent event);

    ChatConversation createMessageCopy(Account account, Conversation.ConversationChangeListener params, ConversationModel messageContext);

    TribeSession getTribeSession(String tribeId);

    /**
     * Returns a TribeSession despite its name, keyed by the same group id string as
     * getTribeSession.
     */
    TribeSession getTribeAccount(String tribeId);
}

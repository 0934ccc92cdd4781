/*
 * Conversation for system messages that keeps the inherited message list's bookkeeping in step
 * when messages are deleted. Before the superclass delete runs, it removes entries from the key
 * set, the author id collection and the message items. Each system message is keyed by its sender,
 * author id and sub-type joined as one string.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.YWSystemMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.List;

public class SystemMessageConversation extends CustomConversation {

    public SystemMessageConversation(final Account account,
                                     final Conversation.ConversationChangeListener eventListener,
                                     final ConversationModel model,
                                     final Context context) {
        super(account, eventListener, model, context);
    }

    @Override
    public void deleteAllMessages() {
        // Empties all three collections before the superclass delete, so nothing stale is left
        // once the messages are gone.
        mMessageList.getKeySet().clear();
        mMessageList.getAuthorIds().clear();
        mMessageList.getMessageItems().clear();
        super.deleteAllMessages();
    }

    @Override
    public void deleteMessage(YWMessage message) {
        if (message instanceof YWSystemMessage) {
            YWSystemMessage systemMessage = (YWSystemMessage) message;
            // The key is from + authorId + subType as one string; for example, from "sys", author
            // "42" and sub-type 3 give "sys423". The same string is removed from the author ids.
            mMessageList.getKeySet().remove(
                    systemMessage.getFrom() + systemMessage.getAuthorId()
                            + systemMessage.getSubType());
            mMessageList.getAuthorIds().remove(
                    systemMessage.getFrom() + systemMessage.getAuthorId()
                            + systemMessage.getSubType());
            List<YWMessage> msgs = mMessageList.getMessageItems();
            for (YWMessage ywMessage : msgs) {
                if (message.getMsgId() == ywMessage.getMsgId()) {
                    // Stops right after the removal, because continuing a for-each after changing
                    // the list could throw ConcurrentModificationException.
                    msgs.remove(ywMessage);
                    break;
                }
            }
        }
        // A message that is not a YWSystemMessage skips the bookkeeping and goes straight to the
        // superclass delete.
        super.deleteMessage(message);
    }

}

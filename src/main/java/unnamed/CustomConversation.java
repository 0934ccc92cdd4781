/*
 * Custom conversation type that reads its ID straight from its model and supplies an empty
 * ConversationBase as its default handler.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.lib.presenter.account.Account;

public class CustomConversation extends ChatConversation implements ConversationExtra {

    protected CustomConversation(Account account, Conversation.ConversationChangeListener conversationService, ConversationModel model,
            Context mContext) {
        super(account, conversationService, model, mContext);
    }

    @Override
    public String getConversationId() {
        return conversationModel.getConversationId();
    }

    @Override
    public BaseModel createDefaultHandler() {
        // An anonymous subclass that overrides nothing.
        return new ConversationBase() {
        };
    }
}

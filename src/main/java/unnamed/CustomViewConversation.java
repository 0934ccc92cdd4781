/*
 * A CustomConversation subclass with no behaviour of its own. Its protected constructor passes
 * everything straight through, so only this package or subclasses can create one.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * A custom conversation whose list entry the app draws with its own view; otherwise it behaves
 * like CustomConversation.
 */
public class CustomViewConversation extends CustomConversation {

    protected CustomViewConversation(Account account, Conversation.ConversationChangeListener listener,
                                     ConversationModel model, Context context) {
        super(account, listener, model, context);
    }
}

/*
 * Adds nothing to P2PConversation but its own type: sending and the send callbacks are inherited
 * unchanged.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * The chat with a seller's shop: its id is the seller's main account, under which the chats with
 * the shop's sub-accounts are folded (their ids are the model's user ids). Messages go to the main
 * account as in a P2P chat.
 */
public class ShopConversation extends P2PConversation {

    protected ShopConversation(Account account, Conversation.ConversationChangeListener listener,
                               ConversationModel model, Context context) {
        super(account, listener, model, context);
    }
}

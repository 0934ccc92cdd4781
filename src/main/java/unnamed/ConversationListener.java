package unnamed;

/**
 * Subscription of a conversation list to a conversation model.
 */
public interface ConversationListener {
}

package unnamed;

/**
 * Extra state a conversation carries besides its messages, such as its draft
 * (ConversationDraft, through TimedContent).
 */
public interface ConversationExtra {
}

package unnamed;

import java.util.List;

/**
 * Holds the conversation list. Observers hear about sync changes and listeners hear about
 * messages.
 */
public interface ContactService {

    List<Conversation> getConversations();

    void addConversation(final Conversation conversation);

    void removeConversation(final Conversation conversation);

    void addObserver(final SyncListener observer);

	void addListener(final MessageListener listener);

	public ConversationFactory getFactory();

	public Conversation findConversation(final String identity);

	/**
	 * Unread messages over all conversations.
	 */
	public int getCount();

	/**
	 * Clears the unread state of the given conversation.
	 */
	void markAsRead(final Conversation conversation);
}

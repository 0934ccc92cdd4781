package unnamed;

/**
 * Notified with a conversation id and a user id.
 */
public interface EntryListener {
	public void onEntry(String conversationId, String userID);
}

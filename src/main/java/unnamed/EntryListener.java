package unnamed;

/**
 * Told that the contact list needs a sync, with the account's sid and app key.
 */
public interface EntryListener {
	public void onSyncNeeded(String sid, String appKey);
}

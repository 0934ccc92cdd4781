package unnamed;

/**
 * Receives contact sync completion and per-contact add, update, delete and change events.
 */
public interface ContactListener {
	void onSyncComplete();

	void onContactAdded(final ContactInfo contact);

	void onContactUpdated(final ContactInfo contact);

	void onContactDeleted(final ContactInfo contact);

    void onContactChanged(final ContactInfo contactInfo);
}

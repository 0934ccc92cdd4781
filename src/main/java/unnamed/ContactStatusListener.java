package unnamed;

/**
 * Receives friend verification events: a request with its note, accept, deny, add, sync-add and delete.
 */
public interface ContactStatusListener {
	void onVerifyAccepted(final ContactInfo contact);

	void onVerifyDenied(final ContactInfo contact);

	void onFriendAdded(final ContactInfo contact);

	void onSyncAdded(final ContactInfo contact);

	void onVerifyRequest(final ContactInfo contact, final String name);

	void onContactDeleted(final ContactInfo contact);
}

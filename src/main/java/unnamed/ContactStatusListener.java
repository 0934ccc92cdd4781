package unnamed;

/**
 * Receives per-contact presence, blocking, renaming and typing events.
 */
public interface ContactStatusListener {
	void onOnline(final ContactInfo contact);

	void onOffline(final ContactInfo contact);

	void onBlocked(final ContactInfo contact);

	void onUnblocked(final ContactInfo contact);

	void onNameChanged(final ContactInfo contact, final String name);

	void onTyping(final ContactInfo contact);
}

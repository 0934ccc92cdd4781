package unnamed;

/**
 * Receives contact relation events: server add, suggested add, need to sync, accept and relation change.
 */
public interface ContactListener {
	void onNeedSync();

	void onServerAdd(final ContactInfo contact);

	void onSuggestAdd(final ContactInfo contact);

	void onAcceptOk(final ContactInfo contact);

    void onRelationChanged(final ContactInfo contactInfo);
}

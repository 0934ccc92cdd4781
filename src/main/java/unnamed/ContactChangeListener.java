/*
 * Callback for contact-list refreshes, deletions by user id, and typed contact changes.
 */
package unnamed;

public interface ContactChangeListener {
    void onContactsRefresh();

    void onContactsDeleted(String[] ids);

    void onContactChanged(int changeType);
}

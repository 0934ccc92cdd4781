/*
 * Takes no arguments; it carries no counts, only the fact that one changed.
 */
package unnamed;

/**
 * Told when an unread count changed; it re-reads the counts itself.
 */
public interface TotalUnreadChangeListener {
    void onChanged();
}

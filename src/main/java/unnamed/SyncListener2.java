/*
 * Listener for input-status bytes and for item-updated and item-arrived notices.
 */
package unnamed;

public interface SyncListener2 {
	void onInputStatus(final byte state);

	void onItemUpdated();

	void onItemComing();
}

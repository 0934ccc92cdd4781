package unnamed;

/**
 * Receives sync state as a byte, plus load and finish notices.
 */
public interface SyncListener2 {
	void onSyncState(final byte state);

	void onLoad();

	void onFinish();
}

/*
 * Single-callback listener told that synced data changed.
 */
package unnamed;

public interface SyncListener {

    /**
     * 同步变化
     */
    void onChanged();
}

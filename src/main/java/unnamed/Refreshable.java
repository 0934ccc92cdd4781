/*
 * Single-callback interface for an object that can be told to refresh.
 */
package unnamed;

public interface Refreshable {
	public void onRefresh();
}

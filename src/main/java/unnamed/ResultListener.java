/*
 * Receives a RequestResult; AssociatingCallback passes null on error.
 */
package unnamed;

public interface ResultListener {
	void onResult(RequestResult result);
}

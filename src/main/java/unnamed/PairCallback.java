/*
 * Callback that receives a type string and an image path together.
 */
package unnamed;

public interface PairCallback {
	public void onPair(String type, String imagePath);
}

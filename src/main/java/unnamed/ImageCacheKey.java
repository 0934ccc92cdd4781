/*
 * Key over an image URL and two long values. equals and hashCode both use all three fields, so
 * changing any field through a setter after the key is in a hash map or set leaves it unreachable
 * there.
 */
package unnamed;

public class ImageCacheKey {

	private String imageUrl;

	private long lastUpdateTime;

	private long intervalTime;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setIntervalTime(long intervalTime) {
		this.intervalTime = intervalTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each long into an int by XOR of its high and low halves. For example, 0x100000001L
		// gives 0x100000000, which casts to 0.
		result = prime * result + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
		result = prime * result + (int) (intervalTime ^ (intervalTime >>> 32));
		result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ImageCacheKey) {
			if (o == this) {
				result = true;
				return result;
			}

			ImageCacheKey key = (ImageCacheKey) o;
			// Two distinct keys with null URLs are unequal even though their hash codes match;
			// with a null URL a key equals only itself.
			if (key.imageUrl != null && this.imageUrl != null
					&& key.imageUrl.equals(this.imageUrl)
					&& key.lastUpdateTime == this.lastUpdateTime
					&& key.intervalTime == this.intervalTime) {
				result = true;
			}
		}
		return result;
	}
}

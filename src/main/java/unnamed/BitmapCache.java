/*
 * Holds one process-wide LRU cache of bitmaps keyed by string, reached through getInstance.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
    private static final BitmapCache instance = new BitmapCache();

    private LruCache<String, Bitmap> bitmapLruCache;

    private BitmapCache() {
        // Capacity counts entries, not bytes, because sizeOf is not overridden: putting a 41st
        // distinct key evicts the least recently used bitmap.
        bitmapLruCache = new LruCache<String, Bitmap>(40);
    }

    public static BitmapCache getInstance() {
        return instance;
    }

    public void putBitmap(String key, Bitmap value) {
        bitmapLruCache.put(key, value);
    }

    public Bitmap getBitmap(String key) {
        return bitmapLruCache.get(key);
    }
}

/*
 * Keeps a process-wide set of non-empty strings as the keys of a static map, with every method
 * synchronized on the class. Null or empty keys are never added and are always reported as not
 * cached. Entries stay until clearAll.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StringSetCache {
    private static Map<String, String> cache = new HashMap<String, String>();

    public synchronized static boolean isKeyCached(String msgId) {
        if (TextUtils.isEmpty(msgId))
            return false;
        return cache.containsKey(msgId);
    }

    public synchronized static void addKey(String key) {
        if (!TextUtils.isEmpty(key))
            cache.put(key, key);
    }

    public synchronized static void clearAll() {
        cache.clear();
    }
}

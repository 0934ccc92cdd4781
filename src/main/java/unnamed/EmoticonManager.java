/*
 * Singleton table of the base emoticons, built once at class load. It holds a list in insertion
 * order and a map from key to item, plus the shortest and longest key lengths so a text scanner
 * can limit the substrings it tries.
 */
package unnamed;

import com.milavan.wireless.wangxin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base emoticons: each is a "/:" key, which is what the message text carries, drawn from a
 * local drawable.
 */
public class EmoticonManager {
    private static final EmoticonManager instance = new EmoticonManager();

    private final List<EmoticonItem> baseEmoticons = new ArrayList<EmoticonItem>();
    private final Map<String, EmoticonItem> byKey = new HashMap<String, EmoticonItem>();
    /**
     * Starts at MAX_VALUE so the first key sets it. With the eight keys here the minimum is 5
     * ("/:cry", "/:shy") and the maximum is 7 ("/:smile", "/:laugh", "/:angry").
     */
    private int minKeyLength = Integer.MAX_VALUE;
    private int maxKeyLength;

    public static EmoticonManager getInstance() {
        return instance;
    }

    private EmoticonManager() {
        add("/:smile", R.drawable.im_emoticon_01, "微笑");
        add("/:laugh", R.drawable.im_emoticon_02, "大笑");
        add("/:wink", R.drawable.im_emoticon_03, "眨眼");
        add("/:cry", R.drawable.im_emoticon_04, "哭");
        add("/:angry", R.drawable.im_emoticon_05, "生气");
        add("/:shy", R.drawable.im_emoticon_06, "害羞");
        add("/:cool", R.drawable.im_emoticon_07, "酷");
        add("/:love", R.drawable.im_emoticon_08, "爱心");
    }

    private void add(String key, int resId, String description) {
        // An item's index is its position in the list; for example, "/:cry" gets 3. A repeated key
        // would add a second list entry, while the map would keep only the later one.
        EmoticonItem item = new EmoticonItem(key, resId, baseEmoticons.size(), description);
        baseEmoticons.add(item);
        byKey.put(key, item);
        minKeyLength = Math.min(minKeyLength, key.length());
        maxKeyLength = Math.max(maxKeyLength, key.length());
    }

    /** In display order. */
    public List<EmoticonItem> getBaseEmoticons() {
        // Returns the internal list itself, so a caller that changes it changes the table.
        return baseEmoticons;
    }

    /** The drawable of the key, 0 for an unknown key. */
    public int getBaseEmoticonResId(String key) {
        EmoticonItem item = byKey.get(key);
        return item == null ? 0 : item.getResId();
    }

    public int getMinBaseEmoticonKeyLength() {
        return minKeyLength;
    }

    public int getMaxBaseEmoticonKeyLength() {
        return maxKeyLength;
    }

    public boolean isBaseEmoticon(String key) {
        return byKey.containsKey(key);
    }
}

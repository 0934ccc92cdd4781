/*
 * Plain holder for one emoticon: the text key that stands for it in messages, the drawable
 * resource shown in its place, and an order and a description that have no getters.
 */
package unnamed;

public class EmoticonItem {
    public EmoticonItem() {

    }

    public EmoticonItem(String key, int resId, int order, String description) {
        this.key = key;
        this.resId = resId;
        this.order = order;
        this.description = description;
    }

    private String key;
    private int resId; // For local image
    private int order;
    private String description;

    public String getKey() {
        return key;
    }

    public int getResId() {
        return resId;
    }
}

/*
 * Base class for feature entries. It holds an id, used to find the item and as its activity
 * request code, plus an icon, a label and an order. Subclasses supply launching through
 * LaunchHandler.
 */
package unnamed;

import android.graphics.Bitmap;

public abstract class FeatureItem implements LaunchHandler {
    private Bitmap icon;
    private String label;
    private int id;
    private int order;

    public FeatureItem(int id, Bitmap icon, String label, int order) {
        this.icon = icon;
        this.order = order;
        this.label = label;
        this.id = id;
    }

    /**
     * This three-argument form leaves order at 0.
     */
    public FeatureItem(int id, Bitmap icon, String label) {
        this.icon = icon;
        this.label = label;
        this.id = id;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }
}

/*
 * A lazily created singleton that holds the feature creators, album first and camera second. For a
 * given activity, it builds a fresh list of feature items from those creators.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class FeatureRegistry {
    private List<FeatureItem> list = new ArrayList<>();
    private List<FeatureCreator> creators = new ArrayList<>();

    public interface FeatureCreator {
        FeatureItem createFeature(Activity activity);
    }

    public static FeatureRegistry getInstance() {
        return FeatureRegistryHolder.instance;
    }

    private FeatureRegistry() {
        creators.add(new AlbumFeatureCreator());
        creators.add(new CameraFeatureCreator());
    }

    /**
     * The same list object is cleared and refilled on every call, so a list returned earlier
     * changes as well.
     */
    public List<FeatureItem> listFeatures(Activity activity) {
        list.clear();

        for (FeatureCreator creator : creators) {
            FeatureItem item = creator.createFeature(activity);
            list.add(item);
        }

        return list;
    }

    /**
     * The holder class delays creating the instance until getInstance first runs, and JVM class
     * initialization performs that creation once.
     */
    static class FeatureRegistryHolder {
        static FeatureRegistry instance = new FeatureRegistry();
    }
}

/*
 * Process-wide singleton with one flag. Nothing in the class sets the flag, so isEnabled returns
 * false unless something outside the class changes it.
 */
package unnamed;

/**
 * Switches of the optional IM features; enabled is the black-list feature, which is off until
 * turned on (nothing in this program turns it on).
 */
public class FeatureConfig {
    private static final FeatureConfig instance = new FeatureConfig();

    private boolean enabled;

    public static FeatureConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Global switch reported by isEnabled; it starts as true and has no setter here.
 */
package unnamed;

public class Settings {

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}

/*
 * Holds two process-wide static int counters that start at zero and have no synchronization.
 */
package unnamed;

public class CounterHolder {

    public static int secondCount = 0;

    public static int firstCount = 0;
}

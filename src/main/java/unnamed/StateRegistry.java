/*
 * Tracks a state per string key in one static map, with every access synchronized on the class.
 */
package unnamed;

import java.util.HashMap;

public class StateRegistry {
    private final static Integer STATE_IDLE = 0x01;
    private final static Integer STATE_PENDING = 0x02;
    private final static Integer STATE_DONE = 0x03;

    private static final HashMap<String, Integer> stateMap = new HashMap<>();

    public static synchronized void markPending(String key) {
        stateMap.put(key, STATE_PENDING);
    }

    public static synchronized void markDone(String key) {
        stateMap.put(key, STATE_DONE);
    }

    /**
     * A key that was never marked gives false from both isDone and isIdle; contains tells such
     * unseen keys apart from known ones.
     */
    public static synchronized boolean isDone(String key) {
        // equals compares values, so the boxed Integer from the map matches the constant even when
        // it is a different object.
        return stateMap.containsKey(key) && STATE_DONE.equals(stateMap.get(key));
    }

    public static synchronized boolean isIdle(String key) {
        return stateMap.containsKey(key) && STATE_IDLE.equals(stateMap.get(key));
    }

    public static synchronized boolean contains(String key) {
        return stateMap.containsKey(key);
    }
}

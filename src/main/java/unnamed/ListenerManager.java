/*
 * Process-wide registry, reached through getInstance, that keeps connection listeners and status
 * listeners in two concurrent maps. Both maps are keyed by the listener's runtime class name, so
 * adding a second instance of the same class replaces the first.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerManager {
    public static ListenerManager getInstance() {
        return instance;
    }

    private static ListenerManager instance = new ListenerManager();

    public ListenerManager() {
    }

    public void addListener(ConnListener p) {
        if(p != null) {
            // A null listener is ignored. Because the key is the class name, this map holds at
            // most one listener per class, and the whole map is logged after each add.
            listeners.put(p.getClass().getName(), p);
            dumpListeners();
        }
    }

    public Map<String, ConnListener> getListeners() {
        return listeners;
    }

    private Map<String, ConnListener> listeners=new ConcurrentHashMap();

    public void addStatusListener(PushListener2 p) {
        statusListeners.put(p.getClass().getName(), p);
    }
    public Collection<PushListener2> getStatusListeners() {
        // Returns the map's live values view, not a snapshot.
        return statusListeners.values();
    }
    private Map<String, PushListener2> statusListeners = new ConcurrentHashMap();


    private void dumpListeners() {
        for(Map.Entry<String, ConnListener> p: listeners.entrySet()) {
            Logger.info("VConnListenerManager", "key:" + p.getKey() + "---value:" + p.getValue());
        }
    }

}

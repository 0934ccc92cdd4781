/*
 * A single process-wide instance routes each Event to the listener objects registered under its
 * type. For each listener, it looks up a handler Method by the listener's class name and invokes
 * it reflectively with the event. A listener whose class has no handler entry is skipped without
 * notice.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
    /**
     * Volatile so that the double-checked locking in getInstance hands out only a fully built
     * instance.
     */
    private static volatile EventDispatcher instance = null;
    /**
     * Maps an event type to its listeners; copy-on-write lists let dispatch iterate over a
     * snapshot while the lists change.
     */
    private Map<String, CopyOnWriteArrayList<Object>> listeners;
    /**
     * Maps a listener's class name to the method invoked with the Event.
     */
    private Map<String, Method> handlers;

    private EventDispatcher() {
        listeners = new ConcurrentHashMap();
        handlers = new HashMap();
    }

    public static EventDispatcher getInstance() {
        if (instance == null) {
            synchronized(EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }

        return instance;
    }

    public void dispatch(final Event event) {
        final String type = event.type;
        // Events with a null or empty type are ignored, as are types with no listener list.
        if (!TextUtils.isEmpty(type)) {
            List<Object> eventListeners = listeners.get(type);
            if (eventListeners != null) {
                Iterator<Object> iterator = eventListeners.iterator();

                while(true) {
                    while(iterator.hasNext()) {
                        Object obj = iterator.next();
                        // The lookup uses the exact runtime class name, so a subclass needs its
                        // own entry even if its parent has one.
                        final Method method = handlers.get(obj.getClass().getName());
                        if (method != null) {
                            // A reflection failure is printed and dispatch moves on to the next
                            // listener; an exception thrown inside a handler arrives wrapped in
                            // InvocationTargetException.
                            try {
                                method.invoke(obj, event);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Returns after a single pass over the listeners.
                    return;
                }
            }
        }

    }
}

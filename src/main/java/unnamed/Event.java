/*
 * Message for EventDispatcher, which uses the type to pick listeners; the target and params are
 * carried along. All fields are public and can be changed.
 */
package unnamed;

import java.util.Map;

public class Event {

    public String type;
    public String target;
    public Map<String, String> params;

    public Event(final String type, final String target, final Map<String, String> params) {
        this.type = type;
        this.target = target;
        this.params = params;
    }
}

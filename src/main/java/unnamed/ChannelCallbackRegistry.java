/*
 * Keeps a process-wide map from user ID to that user's ChannelCallbacks. get returns null for an
 * ID that has not been registered.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class ChannelCallbackRegistry {

    public static final Map<String, ChannelCallbacks> registry = new HashMap<String, ChannelCallbacks>();


    public static ChannelCallbacks get(String userId) {
        return registry.get(userId);
    }


}

/*
 * Holds one process-wide PushInitializer in an eagerly created singleton with a private
 * constructor, so every caller shares the value set by setCallback and read by getCallback.
 */
package unnamed;

public class PushCallbackManager {

    private static PushCallbackManager instance = new PushCallbackManager();

    private PushInitializer callback;

    private PushCallbackManager() {
    }

    public static PushCallbackManager getInstance() {
        return instance;
    }

    public PushInitializer getCallback() {
        return callback;
    }

    public void setCallback(PushInitializer callback) {
        this.callback = callback;
    }
}

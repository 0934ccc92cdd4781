package unnamed;

/**
 * Common base for event types: whether the operation the event reports succeeded.
 */
public abstract class BaseEvent {
    private boolean success;

    public BaseEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}

package unnamed;

/**
 * Empty common base for event types.
 */
public abstract class BaseEvent {
}

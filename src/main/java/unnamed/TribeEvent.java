package unnamed;

/**
 * A tribe event handed to TribeMessageBridge.handleEvent.
 */
public interface TribeEvent {
}

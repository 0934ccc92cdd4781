package unnamed;

/**
 * A tribe's session, looked up by tribe id through TribeMessageBridge.
 */
public interface TribeSession {
}

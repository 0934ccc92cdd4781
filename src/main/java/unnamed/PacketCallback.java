package unnamed;

/**
 * Callback of TribeMessageBridge.handleMessage.
 */
public interface PacketCallback {
}

package unnamed;

/**
 * A tribe packet handed to TribeMessageBridge.handleMessage.
 */
public interface TribePacket {
}

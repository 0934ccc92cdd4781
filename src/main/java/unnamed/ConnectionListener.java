/*
 * Callback interface for the connection changes of an account, registered through
 * IMAccount.addConnectionListener.
 */
package unnamed;

/**
 * Told how the connection of a signed-in IM account goes: lost and being signed in again, signed
 * in again, or ended (code -3: the same user signed in elsewhere and this session was kicked).
 */
public interface ConnectionListener {

    void onReconnected();

    void onReconnecting();

    void onDisconnected(int code, String message);
}

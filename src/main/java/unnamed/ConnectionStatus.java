/*
 * Process-wide holder for the latest connection status code, which starts at 0; writes are
 * synchronized on the shared INSTANCE, and reads return the field directly.
 */
package unnamed;

/**
 *
 * 保存最新连接状态
 */
public class ConnectionStatus {

    private int status = 0;

    public static ConnectionStatus INSTANCE = new ConnectionStatus();

    public static ConnectionStatus getInstance() {
        return INSTANCE;
    }

    public synchronized void setStatus(final int status) {
        this.status = status;
    }
    public int getStatus() {
        return this.status;
    }

}

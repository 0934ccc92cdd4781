/*
 * Singleton holding values learned from the server; the clock is kept as an offset to the local
 * clock, so server time keeps advancing between logins without being fetched again.
 */
package unnamed;

/**
 * Values the client takes from the IM server: its clock (as of the last login) and the shortest
 * refresh interval allowed for server-driven content such as a shop's chat background.
 */
public class ServerConfig {

    private static final ServerConfig INSTANCE = new ServerConfig();

    /** Milliseconds; the same floor SelfHelpMenu applies to a menu's interval. */
    private final long minIntervalTime = 300000;
    /** Server time minus local time, in ms. */
    private volatile long serverTimeOffset;

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    /** Milliseconds. */
    public long getMinIntervalTime() {
        return minIntervalTime;
    }

    /** Server time in ms. */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /** Sets the server clock from a login's server time (ms). */
    public void setServerTime(long serverTimeMillis) {
        // Example: a login reports 10,000,500 while the local clock reads 10,000,000, giving an
        // offset of 500; at local 10,060,000, getServerTime then returns 10,060,500.
        serverTimeOffset = serverTimeMillis - System.currentTimeMillis();
    }
}

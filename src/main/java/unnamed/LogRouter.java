/*
 * Forwards log calls through one shared instance to a LogPrinter, dropping each call when no
 * printer is set.
 */
package unnamed;

public class LogRouter {

    private static LogRouter instance = new LogRouter();

    public static LogRouter getInstance() {
        return instance;
    }

    private LogPrinter logPrinter;

    public void log(int level, String tag, String message) {
        if (logPrinter != null) {
            logPrinter.log(level, tag, message);
        }
    }
}

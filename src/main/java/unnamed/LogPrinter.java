/*
 * Declares a sink that receives each log entry's level, tag and message.
 */
package unnamed;

public interface LogPrinter {

	public void log(int level, String tag, String message);

}

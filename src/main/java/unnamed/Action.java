/*
 * Command handler contract: parse a command string, then handle its request.
 */
package unnamed;

import android.content.Context;
import android.os.ResultReceiver;

public interface Action<T> {
	void setContext(Context context);

	T parse(String command);

	void handle(T request, ResultReceiver receiver);

	boolean isAsync();
}

/*
 * Parses an integer from the request and passes it to TcmsPushManager.setDebug synchronously. It
 * never replies through the callback.
 */
package unnamed;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class DebugModeHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public Object parse(String src) {
		return parseInteger(src);
	}

	@Override
	public void handle(Object param, ResultReceiver resultCallback) {
		setDebugMode((Integer) param, resultCallback);
	}

	public Integer parseInteger(String src) {
		// Null or empty text yields null, which is passed on to setDebug unchanged. Non-numeric
		// text throws NumberFormatException.
		return TextUtils.isEmpty(src) ? null : Integer.parseInt(src);
	}

	public void setDebugMode(Integer param, ResultReceiver callback) {
		TcmsPushManager.setDebug(param);
	}

	@Override
	public boolean isAsync() {
		return false;
	}

}

/*
 * In debug builds, given any integer, it clears the default client id and ends the process. It
 * runs synchronously and uses the context passed to setContext.
 */
package unnamed;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.wxlib.util.SysUtil;

public class DebugExitHandler implements Action {

	private Context context = null;

	@Override
	public void setContext(Context ctx) {
		context = ctx;
	}

	@Override
	public Object parse(final String src) {
		return parseInteger(src);
	}

	@Override
	public void handle(final Object param, ResultReceiver resultCallback) {
		exitAppInDebug((Integer) param, resultCallback);
	}

	public Integer parseInteger(String src) {
		// Null or empty text becomes null, which makes exitAppInDebug do nothing. Non-numeric text
		// throws NumberFormatException.
		return TextUtils.isEmpty(src) ? null : Integer.parseInt(src);
	}
	public void exitAppInDebug(Integer param, ResultReceiver callback) {
		if (SysUtil.isDebug()) {
			if (param != null) {
				TcmsPushManager.getInstance().clearDefaultClientId(context);
				try {
					// Waits up to 300 ms after clearing the client id before System.exit. An
					// interrupt only shortens the wait.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				System.exit(0);
			}
		}
	}
	
	@Override
	public boolean isAsync() {
		return false;
	}
	
}

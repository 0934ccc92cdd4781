/*
 * Answers a request with the value of TcmsPushManager.now() inside an ApiResult with code 0. The
 * request string passes through parse unchanged and is not used.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

public class ClientIdHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public Object parse(String src) {
		return passThrough(src);
	}

	@Override
	public void handle(Object param, ResultReceiver resultCallback) {
		sendClientId((String) param, resultCallback);
	}

	public String passThrough(String src) {
		return src;
	}

	public void sendClientId(final String param, ResultReceiver callback) {
		// Nothing here checks the input, so each call replies with result code 0 and the returned
		// long as data.
		long result = TcmsPushManager.getInstance().now();
		ApiResult<Long> apiResult = new ApiResult<Long>();
		apiResult.setCode(0);
		apiResult.setData(result);
		Bundle data = new Bundle();
		data.putString("data", apiResult.toString());
		callback.send(0, data);
	}

	@Override
	public boolean isAsync() {
		return true;
	}

}

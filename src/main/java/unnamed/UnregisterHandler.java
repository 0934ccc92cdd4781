/*
 * Unregisters a client id given as the raw request string, which parse passes through unchanged.
 * The reply through the ResultReceiver says whether TcmsPushManager.unregClientId returned 0.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class UnregisterHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public Object parse(final String src) {
		return passThrough(src);
	}

	@Override
	public void handle(final Object param, ResultReceiver resultCallback) {
		unregister((String) param, resultCallback);
	}

	public String passThrough(String src) {
		return src;
	}
	
	public void unregister(final String param, ResultReceiver callback){
		Bundle data = new Bundle();
		// Empty input replies with result code -1 and a ResponseStatus built with code 2.
		// unregClientId is not called.
		if (TextUtils.isEmpty(param)) {
			data.putString("data",
					new ResponseStatus(2, "参数非法或缺失")
							.toString());
			callback.send(-1, data);
		} else {
			int result = TcmsPushManager.getInstance().unregClientId(param);
			// For example, unregClientId returning 0 yields code 0 and data true. Any other value
			// becomes the code with data false, still sent with result code 0.
			ApiResult<Boolean> apiResult = new ApiResult<Boolean>();
			apiResult.setCode(result);
			apiResult.setData(result == 0 ? true : false);
			data.putString("data", apiResult.toString());
			callback.send(0, data);
		}
	}
	

	@Override
	public boolean isAsync() {
		return true;
	}

}

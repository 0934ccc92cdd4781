/*
 * Checks that a request string carries a non-empty app key, parsing it into a PushRequest the same
 * way the other handlers do.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class AppKeyCheckHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public Object parse(String json) {
		return parseTagParam(json);
	}

	@Override
	public void handle(Object param, ResultReceiver resultCallback) {
		checkAppKey((PushRequest) param, resultCallback);
	}

	public PushRequest parseTagParam(String json) {
		return PushRequest.parse(json);
	}

	public void checkAppKey(PushRequest param, ResultReceiver callback) {
		// Only a null or empty app key produces a reply, with result -1 and ApiResult code 2. When
		// a key is present, nothing is sent to the callback.
		if (TextUtils.isEmpty(param.appKey)) {
			Bundle data = new Bundle();
			data.putString("data",
					new ApiResult<String>(2, "参数非法或缺失")
							.toString());
			callback.send(-1, data);
		}
	}
	
	@Override
	public boolean isAsync() {
		return true;
	}
	
	
}

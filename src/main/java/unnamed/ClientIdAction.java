/*
 * Fetches the push client id for a request's app key through TcmsPushManager.requestClientId and
 * returns the serialized ApiResult to the receiver under "data".
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.Map;

public class ClientIdAction implements Action<PushRequest> {
	public ClientIdAction() {
	}

	public void queryClientId(PushRequest tagParam, ResultReceiver receiver) {
		Logger.debug("ClientIdAction", "process():" + tagParam.appKey);
		// An empty app key short-circuits with code 2 and result code -1.
		if (TextUtils.isEmpty(tagParam.appKey)) {
			Bundle result = new Bundle();
			result.putString("data", (new ApiResult(2, "参数非法或缺失")).toString());
			receiver.send(-1, result);
		} else {
			ApiResult<String> ret = TcmsPushManager.getInstance().requestClientId(tagParam.appKey, (Map)null);
			Bundle result = new Bundle();
			// The manager's result is passed on as is, success or failure; result code 0 only
			// means the call completed.
			result.putString("data", ret.toString());

			receiver.send(0, result);
		}

	}

	public PushRequest parseRequest(String cmdObj) {
		return PushRequest.parse(cmdObj);
	}

	@Override
	public void setContext(Context context) {
	}

	@Override
	public PushRequest parse(String command) {
		return this.parseRequest(command);
	}

	@Override
	public void handle(PushRequest request, ResultReceiver receiver) {
		this.queryClientId(request, receiver);
	}

	@Override
	public boolean isAsync() {
		return true;
	}
}

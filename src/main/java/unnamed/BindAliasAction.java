/*
 * Binds an alias, taken from the request's tag, to an app key through TcmsPushManager and reports
 * the outcome to a ResultReceiver as a serialized ApiResult under the "data" key. handle delegates
 * to bindAlias and parse delegates to PushRequest.parse, so parse must run first to build the
 * request.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.Map;

public class BindAliasAction implements Action<PushRequest> {
	private Context mCtx;

	public BindAliasAction(Context context) {
		this.mCtx = context;
	}

	/**
	 * Requires a non-empty appKey and tag; if either is missing it sends code 2 with result code
	 * -1 and never calls the manager.
	 */
	public void bindAlias(PushRequest tagParam, ResultReceiver receiver) {
		Bundle result = new Bundle();
		if (!TextUtils.isEmpty(tagParam.appKey) && !TextUtils.isEmpty(tagParam.tag)) {
			int retCode = TcmsPushManager.getInstance().bindAlias(tagParam.appKey, tagParam.tag);
			// on these codes, request a fresh client id, broadcast it and retry
			if (retCode == 203 || retCode == 310) {
				ApiResult<String> regRet = TcmsPushManager.getInstance().requestClientId(tagParam.appKey, (Map)null);
				// The retry runs only when the new client id request returns code 0; otherwise the
				// first failing code is reported unchanged.
				if (regRet.getCode() == 0) {
					Intent regIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
					regIntent.putExtra("xpush_type", "com.alibaba.tcms.CLIENTID_UPDATE");
					regIntent.putExtra("xpush_data", regRet.getData());
					this.mCtx.sendBroadcast(regIntent);
					retCode = TcmsPushManager.getInstance().bindAlias(tagParam.appKey, tagParam.tag);
				}
			}

			ApiResult<Boolean> ret = new ApiResult();
			ret.setCode(retCode);
			// data is true only for code 0. The receiver still gets result code 0 when the bind
			// failed, so callers must read the code inside the payload.
			ret.setData(retCode == 0);
			result.putString("data", ret.toString());
			receiver.send(0, result);
		} else {
			result.putString("data", (new ApiResult(2, "参数非法或缺失")).toString());
			receiver.send(-1, result);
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
		this.bindAlias(request, receiver);
	}

	@Override
	public boolean isAsync() {
		return true;
	}
}

/*
 * Binds a tag to an app key through TcmsPushManager.setTag and reports the outcome through a
 * ResultReceiver. The request string is first parsed into a PushRequest. If setTag returns 203 or
 * 310, a fresh client id is requested, broadcast as a client-id update, and setTag is retried
 * once. If that request fails, the first code stands.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class TagBindHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	/**
	 * Used only to send the client-id update broadcast. It comes from the constructor, because
	 * setContext ignores its argument.
	 */
	private Context mCtx;
	public TagBindHandler(Context mCtx) {
		super();
		this.mCtx = mCtx;
	}

	@Override
	public Object parse(String src) {
		return parseTagParam(src);
	}

	@Override
	public void handle(Object param, ResultReceiver resultCallback) {
		bindTag((PushRequest) param, resultCallback);
    }

	public PushRequest parseTagParam(String src) {
		return PushRequest.parse(src);
	}

	public void bindTag(final PushRequest param, ResultReceiver callback) {
		final String appKey = param.appKey;
		final String tag = param.tag;
		int registerResult;
		Bundle data = new Bundle();
		// A null or empty app key or tag replies with result code -1 and ApiResult code 2. setTag
		// is not called.
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(tag)) {
			data.putString("data", new ApiResult<String>(2, "参数非法或缺失").toString());
			callback.send(-1, data);
		} else {
			registerResult = TcmsPushManager.getInstance().setTag(appKey, tag);
			// client id invalid or not found: request a new one, announce it and retry
			if (registerResult == 203 || registerResult == 310) {
				ApiResult<String> apiResult = TcmsPushManager.getInstance().requestClientId(param.appKey, null);
				if(apiResult.getCode() == 0){
					Intent up = new Intent("com.alibaba.tcms.TCMSRECEIVER");
					up.putExtra("xpush_type", "com.alibaba.tcms.CLIENTID_UPDATE");
					up.putExtra("xpush_data", apiResult.getData());
					mCtx.sendBroadcast(up);
					registerResult = TcmsPushManager.getInstance().setTag(
							appKey, tag);
				}
			}

			// For example, setTag returning 0 gives code 0 and data true, while a retry that still
			// returns 203 gives code 203 and data false. Both replies use result code 0.
			ApiResult<Boolean> apiResult = new ApiResult<Boolean>();
			apiResult.setCode(registerResult);
			apiResult.setData(registerResult == 0 ? true : false);
			data.putString("data", apiResult.toString());
			callback.send(0, data);
		}
	}

	@Override
	public boolean isAsync() {
		return true;
	}
	
}

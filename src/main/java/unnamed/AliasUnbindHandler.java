/*
 * Unbinds an alias from a push app key and reports the outcome through a ResultReceiver. The
 * request string is parsed into a PushRequest, and the alias is carried in its tag field. If the
 * first unbind returns 203 or 310, a new client id is requested and sent to receivers as a
 * client-id update broadcast. The unbind is then retried once.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

public class AliasUnbindHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	/**
	 * Used only to send the client-id update broadcast. It is set by the constructor, because
	 * setContext ignores its argument.
	 */
	private Context mCtx;
	public AliasUnbindHandler(Context mCtx) {
		super();
		this.mCtx = mCtx;
	}

	@Override
	public Object parse(String src) {
		return parseTagParam(src);
	}

	@Override
	public void handle(Object param, ResultReceiver resultCallback) {
		unbindAlias((PushRequest) param, resultCallback);
    }

	public void unbindAlias(PushRequest param, ResultReceiver callback) {
		final String appKey = param.appKey;
		final String alias = param.tag;
		int unbindResult;
		Bundle data = new Bundle();
		// A null or empty app key or alias replies with result code -1 and an ApiResult of code 2.
		// No push call is made.
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(alias)) {
			data.putString("data", new ApiResult<String>(2, "参数非法或缺失").toString());
			callback.send(-1, data);
		} else {
			unbindResult = TcmsPushManager.getInstance().unbindAlias(appKey, alias);
			// client id invalid or not found: request a new one, announce it and retry
			if (unbindResult == 203
					|| unbindResult == 310) {
				ApiResult<String> apiResult = TcmsPushManager.getInstance().requestClientId(param.appKey, null);
				// If the client-id request fails, there is no broadcast or retry, and the first
				// unbind code becomes the result.
				if(apiResult.getCode() == 0){
					Intent up = new Intent("com.alibaba.tcms.TCMSRECEIVER");
					up.putExtra("xpush_type", "com.alibaba.tcms.CLIENTID_UPDATE");
					up.putExtra("xpush_data", apiResult.getData());
					mCtx.sendBroadcast(up);
					unbindResult = TcmsPushManager.getInstance().unbindAlias(
							param.appKey, param.tag);
				}
			}

			// The result code is 0 whenever the call was attempted; success is carried in the
			// payload. For example, a final 310 gives code 310 with data false.
			ApiResult<Boolean> apiResult = new ApiResult<Boolean>();
			apiResult.setCode(unbindResult);
			apiResult.setData(unbindResult == 0 ? true : false);
			data.putString("data", apiResult.toString());
			callback.send(0, data);
		}
	}

	public PushRequest parseTagParam(String src) {
		return PushRequest.parse(src);
	}
	
	@Override
	public boolean isAsync() {
		return true;
	}
	
}

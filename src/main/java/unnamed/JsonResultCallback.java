/*
 * Turns a raw IWxCallback response into a JSON result. onSuccess unwraps a CascRspSiteApp, checks
 * its code field, and on code 0 passes the whole response text to the subclass's success. Other
 * codes, bad JSON or an unexpected result type go to the wrapped callback's onError.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResultCallback implements IWxCallback {

	IWxCallback callback;
	
	public JsonResultCallback(IWxCallback callback){
		this.callback = callback;
	}

	@Override
	public void onError(int code, String info) {
		if(callback != null){
			callback.onError(code, info);
		}
	}

	@Override
	public void onProgress(int progress) {
		if(callback != null){
			callback.onProgress(progress);
		}
	}

	@Override
	public void onSuccess(Object... result) {
		if(result !=null && result.length > 0 && result[0] instanceof CascRspSiteApp)
		{
			CascRspSiteApp response =(CascRspSiteApp) result[0];
			try{
				JSONObject json = new JSONObject(response.getRspData());
				// A body without code reports nothing to either callback.
				if(json.has("code")) {
					int code = json.getInt("code");
					// message must be present whenever code is; otherwise getString throws and the
					// error goes out as code 0 with empty info.
					String message =  json.getString("message");
					if(code == 0){
						success(response.getRspData());
					}else{
						if(callback != null){
							callback.onError(code, message);
						}
					}
				}
			}catch(JSONException e){
				if(callback != null){
					callback.onError(0, "");
				}
			}

		}else{
			if(callback != null){
				callback.onError(0, "");
			}
		}

	}

	public abstract void success(String result);

}

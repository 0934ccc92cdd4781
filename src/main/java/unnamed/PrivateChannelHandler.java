/*
 * Replies with the private channel number from SysUtil, wrapped in an ApiResult with code 0 and
 * sent with result code 0. The request string passes through parse unchanged and is ignored. The
 * action runs synchronously.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.wxlib.util.SysUtil;

public class PrivateChannelHandler implements Action {

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public Object parse(final String src) {
		return passThrough(src);
	}

	@Override
	public void handle(final Object param, final ResultReceiver resultCallback) {
		sendPrivateChannelNo((String) param, resultCallback);
    }

	public String passThrough(String src) {
		return src;
	}

	public void sendPrivateChannelNo(final String param, ResultReceiver callback) {
		// There is no check on this value: whatever SysUtil returns becomes the ApiResult data as
		// is.
		String result = SysUtil.getPrivateChannelNo();
		ApiResult<String> apiResult = new ApiResult<String>();
		apiResult.setCode(0);
		apiResult.setData(result);
		Bundle data = new Bundle();
		data.putString("data", apiResult.toString());
		callback.send(0, data);
	}

	@Override
	public boolean isAsync() {
		return false;
	}
	
}

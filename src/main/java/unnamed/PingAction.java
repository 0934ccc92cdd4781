/*
 * Liveness check: any command parses to itself and is always answered with code 0 and data true;
 * it is the only action here whose isAsync returns false.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PingAction implements Action<String> {
	private Context context;

	public PingAction() {
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	public String identity(String str) {
		return str;
	}

	/**
	 * The input string is ignored, so the reply never depends on it.
	 */
	public void replyTrue(String str, ResultReceiver receiver) {
		ApiResult<Boolean> ret = new ApiResult();
		ret.setCode(0);
		ret.setData(true);
		Bundle result = new Bundle();
		result.putString("data", ret.toString());
		receiver.send(0, result);
	}

	@Override
	public String parse(String command) {
		return this.identity(command);
	}

	@Override
	public void handle(String request, ResultReceiver receiver) {
		this.replyTrue(request, receiver);
	}

	@Override
	public boolean isAsync() {
		return false;
	}

}

/*
 * Finishes one tracked request. Both outcomes first remove the account+suffix key from the
 * manager's pending set, then tell the manager's listener, if one is set.
 */
package unnamed;

import com.alibaba.wxlib.util.IWxCallback;

class AssociatingCallback implements IWxCallback {
	final AssociatingInputManager manager;
	final String account;
	final String suffix;

	AssociatingCallback(AssociatingInputManager manager, String account, String suffix) {
		this.manager = manager;
		this.account = account;
		this.suffix = suffix;
	}

	@Override
	public void onSuccess(Object... result) {
		manager.pendingKeys.remove(account + suffix);
		// An empty result array throws here. A first result that is not a RequestResult notifies
		// no one.
		if (manager.listener != null && result[0] instanceof RequestResult) {
			manager.listener.onResult((RequestResult) result[0]);
		}
	}

	@Override
	public void onError(int code, String info) {
		manager.pendingKeys.remove(account + suffix);
		if (manager.listener != null) {
			manager.listener.onResult(null);
		}
	}

	@Override
	public void onProgress(int progress) {
	}
}

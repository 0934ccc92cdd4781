/*
 * Process-wide singleton, built eagerly through its holder class. It shares a listener and a
 * pending-key set with AssociatingCallback, and starts the recent-request cache load for an
 * account.
 */
package unnamed;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.HashSet;

public class AssociatingInputManager {
	ResultListener listener;
	/**
	 * 挂起请求列表。
	 */
	HashSet<String> pendingKeys = new HashSet<String>();

	private AssociatingInputManager() {
	}

	public static AssociatingInputManager getInstance() {
		return SingletonHolder.INSTANCE;
	}


	/**
	 * Returns before loading ends, because RecentCache reads on a pool thread; the log marks only
	 * the handoff.
	 */
	public void initCache(Account account) {
		RecentCache.getInstance().loadCache(account);
		WxLog.d("AssociatingInputManager", "initCache finished");
	}

	public static class SingletonHolder {
		public static AssociatingInputManager INSTANCE = new AssociatingInputManager();
	}
}

/*
 * Singleton map from seller nick to RecentRequest. It is filled on a pool thread by a
 * content-provider query that passes the account's lid.
 */
package unnamed;

import android.database.Cursor;

import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;

public class RecentCache {
	private final Map<String, RecentRequest> cache = new HashMap<String, RecentRequest>();
	private Account account;

	public static RecentCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private RecentCache() {
	}

	void loadCache(final Account account) {
		this.account = account;
		// The query runs off the calling thread, so loadCache returns at once and the map fills
		// later. Readers must not assume the load is complete when it returns.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				Cursor cur = null;
				try {
					cur = ContentProviderHelper.query(SysUtil.sApp,
							AssociatingInputContract.CONTENT_URI,
							account.getLid(), null, null, null,
							"lastRequestTime limit 30");
					if (cur != null && cur.moveToFirst()) {
						do {
							RecentRequest request = new RecentRequest(cur);
							// Rows with the same seller nick overwrite each other, and the later
							// row in cursor order wins.
							cache.put(request.getSellerNick(), request);
						}
						while (cur.moveToNext());
					}
				}
				catch (Exception e) {
				}
				finally {
					// Any exception is swallowed, keeping the rows already put. The cursor is
					// closed on both the success and the failure path.
					if (cur != null) {
						cur.close();
					}
				}
			}
		});
	}

	public static class SingletonHolder {
		public static RecentCache INSTANCE = new RecentCache();
	}

}

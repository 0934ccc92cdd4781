/*
 * Binds an account and context to the shared SelfHelpMenuCache. initSelfHelpMenu starts the cache
 * reload and logs immediately, without waiting for the background load.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * 加载自助菜单
 */
public class SelfHelpMenuManager {
	private Account account;
	private SelfHelpMenuCache selfHelpMenuCache;
	private Context context;

    public SelfHelpMenuManager(Account account, Context context) {
        this.account = account;
        this.context = context;
        selfHelpMenuCache = SelfHelpMenuCache.getInstance();
    }

    public void initSelfHelpMenu(){
        selfHelpMenuCache.initCache(account, context);
        WxLog.d("SelfHelpMenuManager", "initSelfHelpMenu finished");
    }
}

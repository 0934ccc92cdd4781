/*
 * Holds process-wide IM setup and the accounts built on it. init must run before accounts are
 * used: it hands the app id to SysUtil, IMChannel and ChannelCleaner, gives the app key and domain
 * to ContactNameUtils, and starts the push wrapper, then fires the callback. getAccount then hands
 * out one shared IMAccount per app key and user id from a synchronized map. Each IMAccount wraps
 * an Account built with the Application that AccountSession holds, and getConfig and getResources
 * simply forward to AccountSession.
 */
package unnamed;

import android.app.Application;
import android.content.res.Resources;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.xplugin.tcms.TcmsOperWrapper;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the IM client: started once per process with the app id, app key and the domain
 * (user id prefix) of that app key, it keeps one IMAccount per nick and app key.
 */
public class IMClient {

    private static final IMClient INSTANCE = new IMClient();
    /**
     * Keyed by appKey + "/" + userId; static and never cleared, so once created an IMAccount lives
     * for the rest of the process.
     */
    private static final Map<String, IMAccount> accounts = new HashMap<String, IMAccount>();

    /** How long a fetched profile stays fresh in the profile cache, in seconds. */
    private final long profileTtlSeconds = 600;

    public interface InitCallback {
        void onInitialized();
    }

    private IMClient() {
    }

    public static IMClient getInstance() {
        return INSTANCE;
    }

    public long getProfileTtlSeconds() {
        return profileTtlSeconds;
    }

    /**
     * Sets the Application and app id for the channel, keeps app key and app id for the login
     * (ChannelCleaner), records the domain as the prefix of the app key's user ids, joins the push
     * service under the app key, then reports onInitialized.
     */
    public static void init(Application application, int appId, String appKey, String domain, InitCallback callback) {
        SysUtil.setApplication(application);
        // The app id goes to three holders (SysUtil, IMChannel, ChannelCleaner), so all of them
        // must be updated together if it changes.
        SysUtil.sAPPID = appId;
        IMChannel.sAppId = appId;
        ChannelCleaner.setAppId(appId);
        ChannelCleaner.setAppkey(appKey);
        ContactNameUtils.saveAppKeyInfo(appKey, appId, domain);
        // The environment type is read from IMChannel at this moment, so the channel environment
        // has to be set before init for the push service to start in the right one.
        TcmsOperWrapper.getInstance().init(application, appKey, IMChannel.getEnvType());
        // A null callback is allowed; when given, it runs synchronously on the calling thread,
        // after every setup step above.
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /** The account of userId (a nick without prefix) under appKey, created on first use. */
    public static IMAccount getAccount(String userId, String appKey) {
        // Example: appKey "k1" and userId "alice" give "k1/alice"; the same nick under another app
        // key gets its own account.
        String key = appKey + "/" + userId;
        // The lock makes the check-then-create step atomic, so two threads asking for the same key
        // always get the same IMAccount.
        synchronized (accounts) {
            IMAccount account = accounts.get(key);
            if (account == null) {
                account = new IMAccount(new Account(AccountSession.getApplication(), userId, appKey));
                accounts.put(key, account);
            }
            return account;
        }
    }

    public static AccountSession.Config getConfig() {
        return AccountSession.getInstance().getConfig();
    }

    public static Resources getResources() {
        return AccountSession.getResources();
    }
}

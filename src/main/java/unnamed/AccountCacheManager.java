/*
 * Keeps one settings cache per string key, holding peer, tribe, common, extra and group settings
 * maps that callers read and fill through the getters. Instances come from getInstance, which
 * creates and registers one on first use, or from getCachedAccount, which only looks one up. The
 * fetch methods turn a request into a type string for loadSettings. loadSettings reshapes the
 * keys, picks a reply callback for that type and hands everything to the socket channel for an
 * asynchronous fetch. fetchCommonSettings answers from the commonSettings map instead when it
 * already holds a non-null entry for the account's lid and a callback is given.
 */
package unnamed;

import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountCacheManager {
    private HashMap<String, PeerSettingsModel> peerSettings = new HashMap<>();
    private HashMap<Long, TribeSettingsModel> tribeSettings = new HashMap<>();
    private HashMap<String, CommonSettingsModel> commonSettings = new HashMap<>();
    private HashMap<String, String> extraSettings = new HashMap<>();
    private HashMap<Long, NodeHolder> groupSettings = new HashMap<>();

    /**
     * Private, so instances are made only through AccountSettingsHolder, one per key.
     */
    private AccountCacheManager() {
    }

    public static AccountCacheManager getInstance(String key) {
        return AccountSettingsHolder.getOrCreate(key);
    }

    /** The instance for this key, or null when none was made yet (the account has no cache). */
    public static AccountCacheManager getCachedAccount(String key) {
        return AccountSettingsHolder.instances.get(key);
    }

    static class AccountSettingsHolder {
        private AccountSettingsHolder() {
        }

        /**
         * Registry of every instance made, by key; nothing in this holder removes entries, so an
         * instance lives as long as the class.
         */
        private static final Map<String, AccountCacheManager> instances = new HashMap<String, AccountCacheManager>();

        /**
         * On a miss a new instance is built and registered under the key; later calls with the
         * same key get that same object back.
         */
        public static AccountCacheManager getOrCreate(String key) {
            AccountCacheManager instance = instances.get(key);
            if (instance == null) {
                instance = new AccountCacheManager();
                synchronized (instances) {
                    instances.put(key, instance);
                }
            }
            return instance;
        }
    }

    /**
     * Builds and sends one asynchronous settings request. type picks both the server category and
     * the callback class that parses the reply, keys may be null to ask for the whole category,
     * and flag passes straight to the channel. With a null account nothing is sent and the
     * callback is never called.
     */
    private void loadSettings(Account account, String type, List<Object> keys, int flag, IWxCallback callback) {
        if (account == null) {
            return;
        }

        List<Object> modifiedKeys = keys;
        // For peer settings, each ContactInfo becomes a prefixed user id string. Other entries are
        // dropped, so the sent list can be shorter than the given one.
        if ("peer".equals(type)) {
            if (modifiedKeys != null) {
                // A fresh list is built, so the caller's list is left untouched and the sent list
                // holds only the converted ids.
                modifiedKeys = new ArrayList<>(modifiedKeys.size());

                for (int i = 0; i < keys.size(); i++) {
                    Object object = keys.get(i);
                    if (object instanceof ContactInfo) {
                        String key = ((ContactInfo) object).getAppKey();
                        //给userId加上前缀，cnhhupan前缀的id转换为淘宝id
                        String userId = ContactNameUtils.getPrefix(key) + ((ContactInfo) object).getUserId();
                        // Once the prefix is added, an id that starts with cnhhupan is converted
                        // with AccountUtils.hupanIdToTbId before it is sent.
                        if (userId.startsWith("cnhhupan")) {
                            userId = AccountUtils.hupanIdToTbId(userId);
                        }
                        modifiedKeys.add(userId);
                    }
                }
            }
        }

        JsonResultCallback jsonResultCallback = null;

        if ("common".equals(type)) {
            if (modifiedKeys != null) {
                // The string copy, made with String.valueOf so a null entry becomes the text
                // "null", goes only to the callback; the channel still receives modifiedKeys as
                // given.
                List<String> strings = new ArrayList<>(modifiedKeys.size());
                for (Object key : modifiedKeys) {
                    strings.add(String.valueOf(key));
                }
                jsonResultCallback = new CommonSettingsCallback(account, strings, callback);
            } else {
                jsonResultCallback = new CommonSettingsCallback(account, null, callback);
            }
        } else if ("all".equals(type)) {
            jsonResultCallback = new AllSettingsCallback(account, callback);
        } else if ("extra".equals(type)) {
            if (modifiedKeys != null) {
                List<String> strings = new ArrayList<>(modifiedKeys.size());
                for (Object key : modifiedKeys) {
                    strings.add(String.valueOf(key));
                }
                jsonResultCallback = new CustomSettingsCallback(account, strings, callback);
            } else {
                jsonResultCallback = new CustomSettingsCallback(account, null, callback);
            }
        } else if ("tribe".equals(type)) {
            // Tribe keys reach both the callback and the channel unchanged.
            jsonResultCallback = new TribeSettingsTask(account, modifiedKeys, callback);

        } else if ("peer".equals(type)) {
            jsonResultCallback = new PeerSettingsCallback(account, callback);
        } else if ("plugin".equals(type)) {
            jsonResultCallback = new PluginSettingsCallback(account, callback);
        }

        if (account == null) {
            WxLog.e("YWIMPersonalSettings", "getSettings: account == null");
            return;
        }

        // A type that matches none of the branches above is still sent, with a null callback.
        SocketChannel.getInstance().asyncGetSetting(account.getChannelAccount(),  jsonResultCallback, type, modifiedKeys, flag);
    }

    /**
     * Always goes to the server; no cache is checked for an all-settings request.
     */
    public void fetchAllSettings(final WxAccountManager accountManager, int flag, IWxCallback callback) {

        Account account = accountManager.getCoreAccount();
        loadSettings(account, "all", null, flag, callback);
    }

    public void fetchCommonSettings(final WxAccountManager accountManager, int flag, IWxCallback callback) {

        // A cache hit needs both a non-null model and a non-null callback and is answered at once,
        // on this thread, as a one-element list. A cached null or a missing callback falls through
        // to a server request.
        if (commonSettings.containsKey(accountManager.getLid())) {
            CommonSettingsModel commonSettingsModel = commonSettings.get(accountManager.getLid());
            if (commonSettingsModel != null && callback != null) {
                List<CommonSettingsModel> model = new ArrayList<>();
                model.add(commonSettingsModel);
                callback.onSuccess(model);
                return;
            }
        }
        Account account = accountManager.getCoreAccount();
        loadSettings(account, "common", null, flag, callback);
    }

    /**
     * These getters return the live maps, not copies, so changes made through them are seen by
     * every holder of this instance.
     */
    public HashMap<String, CommonSettingsModel> getCommonSettings() {
        return commonSettings;
    }

    public HashMap<String, String> getExtraSettings() {
        return extraSettings;
    }

    public HashMap<String, PeerSettingsModel> getPeerSettings() {
        return peerSettings;
    }

    public HashMap<Long, NodeHolder> getGroupSettings() {
        return groupSettings;
    }

    public HashMap<Long, TribeSettingsModel> getTribeSettings() {
        return tribeSettings;
    }
}

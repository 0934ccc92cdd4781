package com.alibaba.mobileim.lib.presenter.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.channel.service.IChannelListener;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountCacheManager;
import unnamed.AccountPreferences;
import unnamed.AccountService;
import unnamed.AtMessageRecord;
import unnamed.ChannelCleaner;
import unnamed.CloudLoaderFactory;
import unnamed.ConnectionListener;
import unnamed.ContactManager;
import unnamed.ContactManagerImpl;
import unnamed.ContactNameUtils;
import unnamed.ConversationManager;
import unnamed.ConversationManagerImpl;
import unnamed.LoginParams;
import unnamed.RoamingSyncApi;
import unnamed.ServerConfig;
import unnamed.TotalUnreadChangeListener;
import unnamed.TribeAtService;
import unnamed.TribeOperationListener;
import unnamed.TribePluginCoreLoader;
import unnamed.TribeServiceProvider;
import unnamed.WxAccountManager;
import unnamed.WxContext;

/**
 * The core of one IM account (user id = prefix of the app key + nick): its channel account, login
 * and connection state, preferences, contacts (ContactManager, getContactManager()), profiles
 * (ContactManagerImpl, getProfileService()), conversations (getConversationManager()), roaming
 * sync, read times and session. It signs in through SocketChannel; after the server accepted the
 * token it syncs contacts, groups, the blacklist and the personal settings (the channel fetches the
 * offline messages), and it hands the channel's pushes on: messages to the conversation manager,
 * contact operations to ContactManager.
 */
public class Account implements WxContext, WxAccountManager, AccountService {
    private static final String TAG = "Account";

    private final Context context;
    private final String sid;
    private final String appKey;
    private final String lid;
    private final EgoAccount ego;
    private final AccountInfo accountInfo;
    private final AccountPreferences preferences;
    private final Session session = new Session();
    private final ContactManager contactManager;
    private final ContactManagerImpl profileService;
    private final ReadTimes readTimes = new ReadTimes();
    private final ConversationManager conversationManager;
    private RoamingSyncApi roamingSync;

    private volatile String userName;
    private volatile YWLoginState loginState = YWLoginState.idle;
    private volatile boolean pcWWOnline;
    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();
    /** Callbacks of the login under way; all get its result. */
    private final List<IWxCallback> loginCallbacks = new ArrayList<IWxCallback>();
    private IWxCallback logoutCallback;

    /**
     * @param nick the user id without prefix
     */
    public Account(Context context, String nick, String appKey) {
        this.context = context;
        this.sid = nick;
        this.appKey = appKey;
        this.lid = ContactNameUtils.makeFullUserId(appKey, nick);
        ego = new EgoAccount(lid, IMChannel.getAppId());
        ego.mChannelListener = channelListener;
        accountInfo = new AccountInfo(nick);
        accountInfo.setID(lid);
        ContactNameUtils.loadAccountInfo(this);
        preferences = new AccountPreferences(ego);
        preferences.init(context);
        contactManager = new ContactManager(this, context);
        profileService = new ContactManagerImpl();
        profileService.attachAccount(this);
        conversationManager = new ConversationManagerImpl(context, this);
        ((ConversationManagerImpl) conversationManager).loadStored();
    }

    // ---------------------------------------------------------------- identity

    /** The full user id: prefix + nick, lower case. */
    public String getLid() {
        return lid;
    }

    /** The nick (user id without prefix) the account was created with. */
    public String getSid() {
        return sid;
    }

    public String getAppkey() {
        return appKey;
    }

    /** Prefix of the user ids of the account's app key (e.g. "cntaobao"). */
    public String getPrefix() {
        return ContactNameUtils.getPrefix(appKey);
    }

    /** The user's own profile name once known, else the nick. */
    public String getShowName() {
        String name = userName;
        return TextUtils.isEmpty(name) ? sid : name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** Server time in ms (local clock corrected by the last login). */
    @Override
    public long getServerTime() {
        return ego.getServerTime();
    }

    // ---------------------------------------------------------------- channel and services

    @Override
    public EgoAccount getAccount() {
        return ego;
    }

    public EgoAccount getChannelAccount() {
        return ego;
    }

    @Override
    public AccountPreferences getSettings() {
        return preferences;
    }

    @Override
    public Session getSession() {
        return session;
    }

    public Session getTribeCache() {
        return session;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    /**
     * Contacts and profiles (the ConversationService of IMAccount); the user's own profile is
     * getProfileService().getContactProfile(getSid(), getAppkey()).
     */
    public ContactManagerImpl getProfileService() {
        return profileService;
    }

    /** The contact store and its sync with the server. */
    public ContactManager getContactManager() {
        return contactManager;
    }

    /** Roaming (cloud) message sync of the account, created on first use. */
    public synchronized RoamingSyncApi getRoamingSync() {
        if (roamingSync == null) {
            roamingSync = CloudLoaderFactory.createLoader(context, this);
        }
        return roamingSync;
    }

    /** Read times the server keeps per conversation. */
    public ReadTimes getReadTimes() {
        return readTimes;
    }

    /** Timestamp of the contact list last applied (from the server's contact list answer). */
    public int getWwContactTimeStamp() {
        return IMPrefsTools.getIntPrefs(context, "wwContactTimeStamp" + lid, 0);
    }

    public void setWwContactTimeStamp(int timeStamp) {
        IMPrefsTools.setIntPrefs(context, "wwContactTimeStamp" + lid, timeStamp);
    }

    /** Timestamp of the contact groups last applied. */
    public int getWwGroupTimeStamp() {
        return IMPrefsTools.getIntPrefs(context, "wwGroupTimeStamp" + lid, 0);
    }

    public void setWwGroupTimeStamp(int timeStamp) {
        IMPrefsTools.setIntPrefs(context, "wwGroupTimeStamp" + lid, timeStamp);
    }

    @Override
    public Account getCoreAccount() {
        return this;
    }

    // ---------------------------------------------------------------- login

    public YWLoginState getLoginState() {
        return loginState;
    }

    @Override
    public boolean isOnline() {
        return loginState == YWLoginState.success;
    }

    /** The account signed in on this core, null while not signed in. */
    public Account getLoginAccount() {
        return isOnline() ? this : null;
    }

    /** Whether the user's PC client is signed in too (as the server last reported). */
    public boolean isPCWWOnline() {
        return pcWWOnline;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * Signs in with the token of params. Signed in already: success at once; a login under way
     * gets this callback too.
     */
    @Override
    public void login(LoginParams params, IWxCallback callback) {
        boolean signedIn = false;
        synchronized (loginCallbacks) {
            if (loginState == YWLoginState.success) {
                signedIn = true;
            } else {
                if (callback != null) {
                    loginCallbacks.add(callback);
                }
                if (loginState == YWLoginState.logining) {
                    return;
                }
                loginState = YWLoginState.logining;
            }
        }
        if (signedIn) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        final String token = params.getPassword();
        final int pwdType = params.getPwdType().ordinal();
        int timeoutS = Math.max(1, params.getTimeout() / 1000);
        SocketChannel.getInstance().login(ego, token, appKey, pwdType, timeoutS, new ILoginCallback() {
            @Override
            public void onServerAddressNotify(String map) {
                // the channel has set the server time and cloud session on ego
            }

            @Override
            public void onFail(int errorCode) {
                WxLog.w(TAG, "login of " + lid + " failed: " + errorCode);
                for (IWxCallback cb : endLogin(YWLoginState.fail)) {
                    cb.onError(errorCode, "login failed");
                }
            }

            @Override
            public void onLoginSuccess(String TBID, String UID) {
                ServerConfig.getInstance().setServerTime(ego.getServerTime());
                ChannelCleaner.setLoginUserId(lid);
                ChannelCleaner.setLoginToken(token);
                ChannelCleaner.setUserLoginToken(lid, token);
                ChannelCleaner.setAppkey(appKey);
                ChannelCleaner.setPwdType(pwdType);
                ChannelCleaner.markLoggedIn();
                ContactNameUtils.saveAccountInfo(Account.this);
                for (IWxCallback cb : endLogin(YWLoginState.success)) {
                    cb.onSuccess();
                }
                syncAfterLogin();
            }

            @Override
            public void onVersionNotify(String quiek, String slient) {
                WxLog.i(TAG, "client version notice: " + quiek + " " + slient);
            }

            @Override
            public void onForceDisconnect(byte code, String reason, String timeOutTime) {
                for (IWxCallback cb : endLogin(YWLoginState.disconnect)) {
                    cb.onError(code, reason);
                }
                for (ConnectionListener listener : connectionListeners) {
                    listener.onDisconnected(code, reason);
                }
            }

            @Override
            public void onLogining() {
                loginState = YWLoginState.logining;
                for (ConnectionListener listener : connectionListeners) {
                    listener.onReconnecting();
                }
            }

            @Override
            public void onReLoginSuccess() {
                ServerConfig.getInstance().setServerTime(ego.getServerTime());
                for (IWxCallback cb : endLogin(YWLoginState.success)) {
                    cb.onSuccess();
                }
                for (ConnectionListener listener : connectionListeners) {
                    listener.onReconnected();
                }
            }

            @Override
            public void onLogout() {
                IWxCallback cb;
                List<IWxCallback> pending;
                synchronized (loginCallbacks) {
                    pending = endLogin(YWLoginState.idle);
                    cb = logoutCallback;
                    logoutCallback = null;
                }
                for (IWxCallback login : pending) {
                    login.onError(-1, "logged out");
                }
                if (cb != null) {
                    cb.onSuccess();
                }
            }

            @Override
            public void onOtherPlatformLoginStateChange(int type, int terminalType, int onLineState) {
                // the other platform of this mobile client is the PC client; 0 = offline
                pcWWOnline = onLineState != 0;
            }

            @Override
            public void onEServiceStatusUpdate(byte webEngineServiceType) {
                WxLog.i(TAG, "e-service status " + webEngineServiceType);
            }
        });
    }

    private List<IWxCallback> endLogin(YWLoginState state) {
        synchronized (loginCallbacks) {
            loginState = state;
            List<IWxCallback> callbacks = new ArrayList<IWxCallback>(loginCallbacks);
            loginCallbacks.clear();
            return callbacks;
        }
    }

    /** Local contacts first, then contacts and groups, blacklist and settings from the server. */
    private void syncAfterLogin() {
        contactManager.initContacts();
        contactManager.loadContacts(4096, null);
        profileService.loadBlackList(null);
        AccountCacheManager.getInstance(lid).fetchAllSettings(this, 0, null);
    }

    /** Signs out; without a session (not signed in) it ends at once. */
    @Override
    public void logout(IWxCallback callback) {
        ChannelCleaner.markLoggedOut();
        boolean signedIn;
        synchronized (loginCallbacks) {
            signedIn = loginState == YWLoginState.success || loginState == YWLoginState.logining;
            if (signedIn) {
                logoutCallback = callback;
            } else {
                loginState = YWLoginState.idle;
            }
        }
        if (signedIn) {
            SocketChannel.getInstance().logout(ego);
        } else if (callback != null) {
            callback.onSuccess();
        }
    }

    // ---------------------------------------------------------------- pushes

    private final IChannelListener channelListener = new IChannelListener() {
        @Override
        public boolean onPushMessages(Map<String, List<MessageItem>> msgs, int bizId, String reqId, boolean inTime) {
            return conversationManager.onPushMessages(msgs, bizId, reqId, inTime);
        }

        @Override
        public boolean onPushPublicMessages(Map<String, List<MessageItem>> msgs, String reqId, boolean inTime) {
            return conversationManager.onPushPublicMessages(msgs, reqId, inTime);
        }

        @Override
        public boolean onPushPlugins(List<NotifyPlugin> plugins, int type, String reqId, boolean inTime) {
            return conversationManager.onPushPlugins(plugins, type, reqId, inTime);
        }

        @Override
        public boolean onPushSyncContactMsg(String userId, MessageItem msg, boolean inTime) {
            return conversationManager.onPushSyncContactMsg(userId, msg, inTime);
        }

        @Override
        public boolean onContactNotify(byte optype, String peerId, String peerName, String msg, String reqId, boolean inTime) {
            contactManager.onContactOperate(optype, peerId, peerName, msg, !inTime);
            return true;
        }
    };

    // ---------------------------------------------------------------- parts

    /** The login name of the account, its user id as the server knows it and extra login data. */
    public static class AccountInfo {
        private final String account;
        private volatile String id;
        private volatile String extraInfo = "";

        AccountInfo(String account) {
            this.account = account;
        }

        public String getAccount() {
            return account;
        }

        public void setID(String id) {
            this.id = id;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }
    }

    /**
     * The session of the account: the listeners of the total unread count, and the tribe service
     * (tribe records by id, at-messages) that the tribe plugin provides when it is installed.
     */
    public static class Session implements TribeAtService {
        private final Set<TotalUnreadChangeListener> totalUnreadListeners =
                new CopyOnWriteArraySet<TotalUnreadChangeListener>();

        public Set<TotalUnreadChangeListener> getTotalUnreadListeners() {
            return totalUnreadListeners;
        }

        /** The record of a tribe by its id, null when unknown. */
        public AtMessageRecord getTribe(long tribeId) {
            return getAtMessage(tribeId);
        }

        private static TribeAtService plugin() {
            TribeServiceProvider core = TribePluginCoreLoader.getInstance().getTribeCore();
            return core == null ? null : core.getAtApi();
        }

        @Override
        public ITribeMessageCallback getMessageCallback() {
            TribeAtService plugin = plugin();
            return plugin == null ? null : plugin.getMessageCallback();
        }

        @Override
        public AtMessageRecord getAtMessage(long seq) {
            TribeAtService plugin = plugin();
            return plugin == null ? null : plugin.getAtMessage(seq);
        }

        @Override
        public void fetchAtMessages(long seq, IWxCallback callback) {
            TribeAtService plugin = plugin();
            if (plugin != null) {
                plugin.fetchAtMessages(seq, callback);
            } else if (callback != null) {
                callback.onError(-1, "tribe plugin not installed");
            }
        }

        @Override
        public void addTribeListener(TribeOperationListener listener) {
            TribeAtService plugin = plugin();
            if (plugin != null) {
                plugin.addTribeListener(listener);
            }
        }

        @Override
        public void reset() {
            TribeAtService plugin = plugin();
            if (plugin != null) {
                plugin.reset();
            }
        }
    }

    /**
     * Asks the server for the read time of a conversation: the time (s) of the last message it
     * holds there. Request to the site application "msgread":
     * {"method":"getreadtimes","contacts":[id]}; answer {"code":0,"readtimes":[{"contactId","lastMsgTime"}]}.
     */
    public class ReadTimes {

        /** callback.onSuccess(ReadTimeItem) for the conversation, or onError. */
        public void getReadTime(final String conversationId, final IWxCallback callback) {
            final String contactId = AccountUtils.hupanIdToTbId(conversationId);
            JSONObject req = new JSONObject();
            try {
                req.put("method", "getreadtimes");
                req.put("contacts", new JSONArray().put(contactId));
            } catch (JSONException e) {
                callback.onError(0, e.getMessage());
                return;
            }
            SocketChannel.getInstance().reqCascSiteApp(ego, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    try {
                        JSONObject rsp = new JSONObject(((CascRspSiteApp) result[0]).getRspData());
                        if (rsp.optInt("code", -1) != 0) {
                            callback.onError(rsp.optInt("code", -1), rsp.optString("message"));
                            return;
                        }
                        JSONArray items = rsp.optJSONArray("readtimes");
                        for (int i = 0; items != null && i < items.length(); i++) {
                            JSONObject o = items.getJSONObject(i);
                            if (AccountUtils.equalAccount(contactId, o.optString("contactId"))) {
                                ReadTimeItem item = new ReadTimeItem();
                                item.setContactId(conversationId);
                                item.setLastMsgTime(o.optLong("lastMsgTime"));
                                callback.onSuccess(item);
                                return;
                            }
                        }
                        callback.onError(0, "no read time for " + conversationId);
                    } catch (JSONException e) {
                        callback.onError(0, e.getMessage());
                    }
                }

                @Override
                public void onError(int code, String info) {
                    callback.onError(code, info);
                }

                @Override
                public void onProgress(int progress) {
                }
            }, req.toString(), "application/json", "msgread", 10);
        }
    }
}

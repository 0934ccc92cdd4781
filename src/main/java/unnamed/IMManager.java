/*
 * A process-wide singleton that runs the IM client's lifecycle. init starts the client in the main
 * process and sets initialized from the client's callback. setup builds a pending account switch
 * and login that runs at once if the client is ready, or from the init callback otherwise. login
 * fetches a token when none is given. The bound listeners turn disconnects with code -3 and new
 * messages into local broadcasts. The shared state is initialized, account and pendingSetup.
 */
package unnamed;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;
import com.alibaba.wxlib.util.SysUtil;
import com.milavan.wireless.MilavanApplication;
import com.milavan.wireless.components.init.Stage;
import com.milavan.wireless.utils.AppUtils;
import com.milavan.wireless.utils.MessageBoxRedDotUtil;
import com.taobao.login4android.Login;
import com.taobao.login4android.login.InternalTokenCallback;

import java.io.Serializable;
import java.util.List;

public class IMManager {

    /**
     * Resolved once, for Stage.ONLINE, when the singleton is created.
     */
    private String mAppKey = AppUtils.getAppkey(Stage.ONLINE);
    private int appId = 0; // IM app id
    /**
     * Set to true only by the init callback and set to false when init throws. login returns
     * silently while this is false.
     */
    private boolean initialized;
    private IMAccount account;

    private IMManager () {}

    public static IMManager getInstance () {
        return Holder.INSTANCE;
    }

    public String getAppKey() {
        return mAppKey;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class.
     */
    static class Holder {
        static IMManager INSTANCE = new IMManager();

        private Holder() {}
    }

    public void init (final Application application) {
        SysUtil.setApplication(application);
        try {
            AccountSession.setDebugEnabled(false);
            // Outside the main process the client is not initialized, so initialized stays false
            // and login does nothing there.
            if (SysUtil.isMainProcess()) {
                IMClient.init(application, appId, mAppKey, "cntaobao", new IMClient.InitCallback() {
                    @Override
                    public void onInitialized() {
                        // A setup requested before init finished runs here, once initialized is
                        // true, so the login inside it goes ahead.
                        initialized = true;
                        if (pendingSetup != null) {
                            pendingSetup.run();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            initialized = false;
            AppLogger.e("WangXin", "YWAPI init failed");
        }

    }

    /**
     * Holds the most recent setup request. A later setup before init completes replaces an earlier
     * one.
     */
    private Runnable pendingSetup = null;

    public void setup (Application application, final String userNick, final String token) {
        // In the TCMS service process, setup does nothing.
        if (!SysUtil.isTCMSServiceProcess(application)) {
            // runs now if the SDK is ready, otherwise once init completes
            pendingSetup = new Runnable() {
                @Override
                public void run() {
                    // An account with a different nick is logged out before the new one is
                    // created. Its outcome is only logged.
                    if (account != null && !userNick.equals(account.getUserNick())) {
                        logout();
                    }
                    // An empty nick leaves the old account in place, and login then returns on the
                    // empty nick.
                    createAccount(userNick);
                    login(userNick, token, null);
                }
            };
            if (initialized) {
                pendingSetup.run();
                pendingSetup = null;
            }
        }
    }

    private void logout () {
        account.getAccountService().logout(new IWxCallback() {

            @Override
            public void onSuccess(Object... arg0) {
                AppLogger.i("WangXin", "Success logout");
            }

            @Override
            public void onProgress(int arg0) {

            }

            @Override
            public void onError(int arg0, String arg1) {
                AppLogger.i("WangXin", "fail logout");
            }

        });
    }

    /**
     * The account is looked up by nick and app key, and listeners are bound immediately.
     */
    private void createAccount (final String userNick) {
        if (!TextUtils.isEmpty(userNick)) {
            account = IMClient.getAccount(userNick, mAppKey);
            bindListeners(account);
        }
    }

    /**
     * Called both when an account is created and again before each login attempt.
     */
    private void bindListeners (IMAccount account) {
        if (account != null) {
            account.addConnectionListener(connectionListener);
            account.getContactService().addListener(messageListener);
            account.getContactService().addObserver(syncListener);
        }
    }

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onReconnected() {
            AppLogger.i("WangXin", "WangXin was reconnected.");
        }

        @Override
        public void onReconnecting() {
            AppLogger.i("WangXin", "WangXin is reconnecting.");
        }

        @Override
        public void onDisconnected(int code, String message) {
            AppLogger.i("WangXin", "WangXin was disconnected.code:" + code + " " + message);

            // Only code -3 is rebroadcast, as a DISCONNECT action. Other codes are only logged.
            if(code == -3){
                Intent intent = new Intent();
                intent.setAction("com.milavan.wireless.wx.DISCONNECT");
                LocalBroadcastManager.getInstance(MilavanApplication.applicationContext).sendBroadcast(intent);
            }
        }
    };
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onNewMessages(ContactInfo contactInfo, List<YWMessage> list) {
            Log.i("WangXin", "Messages...");
            Intent intent = new Intent();
            intent.setAction("com.milavan.wireless.wx.MESSAGE_NEW");
            Bundle bundle = new Bundle();
            // The cast to Serializable throws ClassCastException if the SDK's list type is not
            // serializable.
            bundle.putSerializable("NewMessage", (Serializable) list);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(MilavanApplication.applicationContext).sendBroadcast(intent);

            MessageBoxRedDotUtil.markNewMessage(true);
        }
    };
    /**
     * The sync listener ignores change notifications.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onChanged() {
        }
    };

    /**
     * Returns without calling callback when the client is not initialized or the nick is empty.
     */
    public void login (final String userNick,
                       final String token,
                       final IWxCallback callback) {
        if (!initialized) {
            return;
        }

        if (TextUtils.isEmpty(userNick)) {
            return;
        }

        if (!TextUtils.isEmpty(token)) {
            loginWithToken(userNick, token, callback);
        } else {
            // With no token, one is requested first. A failure reaches callback as error code 0
            // with the message "code info".
            Login.applyToken(new InternalTokenCallback() {

                @Override
                public void onSucess(String token) {
                    loginWithToken(userNick, token, callback);
                }

                @Override
                public void onFail(String code, String info) {
                    if (callback != null) {
                        callback.onError(0, code + " " + info);
                    }
                }
            });
        }

    }

    /**
     * Returns silently, without calling callback, when there is no account, nick or token.
     */
    private void loginWithToken(final String userNick, String token, final IWxCallback callback) {
        if (account == null) {
            return;
        }

        if (TextUtils.isEmpty(userNick)) {
            return;
        }

        if (TextUtils.isEmpty(token)) {
            return;
        }

        AccountService accountService = account.getAccountService();
        LoginParams param = LoginParams.create(userNick, token);
        param.setPwdType(YWPwdType.havana_token);
        // The login uses the token password type and a timeout of 30000.
        param.setTimeout(30000);
        bindListeners(account);
        accountService.login(param, new IWxCallback() {
            @Override
            public void onSuccess(Object... objects) {
                AppLogger.i("WangXin", "WangXin login succeeded.");

                if (callback != null) {
                    callback.onSuccess(objects);
                }
            }

            @Override
            public void onProgress(int i) {
                if (callback != null) {
                    callback.onProgress(i);
                }
            }

            @Override
            public void onError(int i, String s) {
                AppLogger.e("WangXin", "WangXin login failed, error code: " + i + " reason: " + s);
                // After a failed login, the account for the same nick is fetched again and its
                // listeners are rebound.
                createAccount(userNick);

                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * Returns false unless login succeeded, the account is cached by user id, and its core and
     * login account are present.
     */
    public boolean isPCOnline() {
        boolean PCOnline = false;

        if (isLoginSuccess()) {
            if (AccountCacheManager.getCachedAccount(account.getUserId()) != null
                    && account.getCore() != null && account.getCore().getLoginAccount() != null) {
                PCOnline = account.getCore().getLoginAccount().isPCWWOnline();
            }
        }
        return PCOnline;
    }

    public IMAccount getAccount() {
        return account;
    }

    public ConversationService getConversationService () {
        return account == null ? null : account.getConversationService();
    }

    /**
     * True only when an account exists and its login state is success.
     */
    public boolean isLoginSuccess() {
        return !(account == null || account.getLoginState() != YWLoginState.success);
    }

    /**
     * Returns the account's contact service, or null when there is no account.
     */
    public ContactService getTribeService () {
        return account == null ? null : account.getContactService();
    }
}

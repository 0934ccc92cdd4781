/*
 * Thin facade over one core Account: each getter forwards to it and keeps no state of its own. The
 * constructor is package-private, so only this package creates instances.
 */
package unnamed;

import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.utility.UserContext;

/**
 * One IM account as the host sees it (IMClient.getAccount): its ids, login state and services. The
 * work is done by its core, the Account.
 */
public class IMAccount {

    private final Account account;

    IMAccount(Account account) {
        this.account = account;
    }

    /** The nick the account was created with (user id without prefix). */
    public String getUserNick() {
        return account.getSid();
    }

    /** The full user id (prefix + nick). */
    public String getUserId() {
        return account.getLid();
    }

    public String getAppKey() {
        return account.getAppkey();
    }

    public YWLoginState getLoginState() {
        return account.getLoginState();
    }

    public void addConnectionListener(ConnectionListener listener) {
        account.addConnectionListener(listener);
    }

    public UserContext getUserContext() {
        // Builds a new UserContext on every call, from the full user id rather than the nick.
        return new UserContext(account.getLid());
    }

    /** The core: getLoginAccount(), getConversationManager() and the account's services. */
    public Account getCore() {
        return account;
    }

    public AccountService getAccountService() {
        // The core itself is returned as the AccountService.
        return account;
    }

    /** The conversation list of the account (Account.getConversationManager()). */
    public ContactService getContactService() {
        return account.getConversationManager();
    }

    /** Contacts and profiles of the account (a ContactManagerImpl). */
    public ConversationService getConversationService() {
        return account.getProfileService();
    }
}

/*
 * Declares only two argument-free getters: the core Account and the lid string.
 */
package unnamed;

import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * Hands the settings fetches the logged-in account and its lid.
 */
public interface WxAccountManager {
    Account getCoreAccount();

    String getLid();
}

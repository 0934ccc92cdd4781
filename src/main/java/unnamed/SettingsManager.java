/*
 * Holds an account together with its roaming sync store.
 */
package unnamed;

import com.alibaba.mobileim.lib.presenter.account.Account;

public class SettingsManager {

    private RoamingSyncApi store;

    private Account account;

    public void setAccount(Account account) {
        this.account = account;
        // The store always comes from the account just set, so the two fields change together.
        this.store = account.getRoamingSync();
    }

}

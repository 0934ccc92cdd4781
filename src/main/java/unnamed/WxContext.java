/*
 * Gives access to one account's session, online state, EgoAccount, server time and
 * AccountPreferences settings.
 */
package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;

public interface WxContext {

    public TribeAtService getSession();

    public boolean isOnline();

    public EgoAccount getAccount();

    long getServerTime();

    public AccountPreferences getSettings();
}

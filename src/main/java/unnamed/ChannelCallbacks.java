/*
 * Per-account channel state: sets of listeners grouped by event kind, together with online state,
 * session key, account ID, event handler, bound EgoAccount and a logged-in check. reset is part of
 * the contract, but what it clears is left to each implementation.
 */
package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.IPluginCallback;
import com.alibaba.mobileim.channel.event.IPublicMessageCallback;
import com.alibaba.mobileim.channel.event.ITradeInfoCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;

import java.util.Set;

public interface ChannelCallbacks {
	/**
	 * Each listener kind is held in a Set, so by the Set contract a listener equal to one already
	 * present is not held twice.
	 */
	public Set<IMessgaeReadedCallback> getMessageReadedCallbacks();
	public Set<IP2PMessageCallback> getP2PMessageCallbacks();
	public Set<IPublicMessageCallback> getPublicMessageCallbacks();
	public Set<IPluginCallback> getPluginCallbacks();
	public Set<IContactCallback> getContactCallbacks();
	public Set<ILoginCallback> getLoginCallbacks();
	public Set<ITradeInfoCallback> getTradeInfoCallbacks();
	public Set<ITribeMessageCallback> getTribeMessageCallbacks();

	public WXType.WXOnlineState getOnlineState();
	public void setSessionKey(String sessionKey);
	public void setAccountId(String accountId);
	public void setEventHandler(IMAccount eventHandler);
	public void bindAccount(EgoAccount wxAccount);
	public void reset();
	
	public boolean isLoggedIn();
}

/*
 * Abstract service for contact profiles, the contact list and the black list; asynchronous results
 * arrive through IWxCallback. A static flag, read from FeatureConfig once when the class is
 * initialized, tells whether the service is enabled.
 */
package unnamed;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public abstract class ConversationService {
	/**
	 * Set only at class initialization, so isEnabled does not see later FeatureConfig changes.
	 */
	private static boolean enabled;

	static {
		enabled = FeatureConfig.getInstance().isEnabled();
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public abstract void getContactProfiles(final List<String> userIds, final IWxCallback callback);

	public abstract void getContactProfilesByAppkey(final List<String> tribeConversationIds, final String uid, final IWxCallback callback);

	public abstract void loadBlackList(final IWxCallback callback);

	public abstract void fetchContactProfiles(final List<ContactInfo> contactInfos, final IWxCallback callback);

	public abstract ContactInfo getContactProfile(final String userId, final String appKey);

	public abstract List<ExtendedContact> getContactList();

	public abstract void updateContactProfile(final String context, final YWProfileInfo profileInfo);

    public abstract List<ContactInfo> fillProfiles(final List<ContactInfo> contacts);

	public abstract boolean isInBlackList(final String userId, final String appKey);

	public abstract void notifyContactProfileUpdate(final String userId, final String appkey);
}

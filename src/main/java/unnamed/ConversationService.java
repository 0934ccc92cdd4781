package unnamed;

import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

/**
 * enabled is read from FeatureConfig once, when the class loads. Later changes to FeatureConfig
 * are not seen.
 */
public abstract class ConversationService {
	private static boolean enabled;

	static {
		enabled = FeatureConfig.getInstance().isEnabled();
	}

	/**
	 * Returns the value captured at class load.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	public abstract void fetchContacts(final List<String> userIds, final IWxCallback callback);

	public abstract void fetchContactsByGroup(final List<String> tribeConversationIds, final String uid, final IWxCallback callback);

	public abstract void loadAll(final IWxCallback callback);

	public abstract void saveContacts(final List<ContactInfo> contactInfos, final IWxCallback callback);

	/**
	 * A contact is identified by user id together with app key, as in UserContact.equals.
	 */
	public abstract ContactInfo getContact(final String userId, final String appKey);

	public abstract List<ExtendedContact> getAllContacts();

	public abstract void updateProfile(final String context, final YWProfileInfo profileInfo);

    public abstract List<ContactInfo> filterContacts(final List<ContactInfo> contacts);

	public abstract boolean hasContact(final String userId, final String appKey);

	public abstract void removeContact(final String appkey, final String userId);
}

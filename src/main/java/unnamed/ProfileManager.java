/*
 * Resolves a profile through the account's conversation service, which must be a
 * ContactManagerImpl; a null account, a null service or any other service type yields null.
 */
package unnamed;

import com.alibaba.mobileim.contact.callback.YWProfileCallbackParam;

public class ProfileManager {
	/**
	 * 获取联系人或其他人的信息
	 */
	public static ContactInfo resolveProfile(IMAccount account, YWProfileCallbackParam param) {
		ConversationService conversationService = (account==null?null:account.getConversationService());
		return resolveProfile(conversationService, param);
	}
	
	public static ContactInfo resolveProfile(ConversationService conversationService, YWProfileCallbackParam param) {
		if (conversationService != null && conversationService != null && conversationService instanceof ContactManagerImpl)
			return ((ContactManagerImpl)conversationService).getContactProfileInfo(param);
		return null;
	}
}

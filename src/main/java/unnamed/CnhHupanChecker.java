/*
 * Reads on/off switches for a user from the "im.common" config file in ConfigStore.
 */
package unnamed;

import com.alibaba.mobileim.channel.IMChannel;

public class CnhHupanChecker {

	public static boolean isDynamicCardEnabled(String userId) {
		// Off unless the stored value is "1" in any case, but IMChannel.DEBUG turns it on
		// regardless.
		return "1".equalsIgnoreCase(ConfigStore.getConfig(userId, "im.common", "enable_dynamic_card")) || IMChannel.DEBUG;
	}

	public static boolean isChatMenuEnabled(String userId) {
		String isEnable = ConfigStore.getConfig(userId, "im.common", "enable_chatmenu");
		// On unless the value is exactly "0" in any case; a missing key or an empty cache gives
		// null, which counts as on.
		return "1".equalsIgnoreCase(isEnable) || !"0".equalsIgnoreCase(isEnable);
	}
}

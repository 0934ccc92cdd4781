/*
 * Persists login session values (user id, tokens, app key, password type, account type, app id and
 * a logged-in/out flag) as static get/set pairs over IMPrefsTools preferences bound to IMChannel's
 * application, with WXSecurityStoreWrapper as a second store for the user id and tokens. The user
 * id is written to preferences first and goes to the secure store only when that write returns
 * false. Tokens go the other way round. Each getter reads in the same order its setter writes,
 * falling back to the second store when the first yields an empty value.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.WXSecurityStoreWrapper;
import com.alibaba.wxlib.util.IMPrefsTools;

public class ChannelCleaner {
	public static long ACCOUNT_TYPE_1 = 1;
	public static long ACCOUNT_TYPE_2 = 2;

	public static void setLoginUserId(String userId) {
		boolean ret = IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_login_user_id",
				userId);
		if (!ret) {
			WXSecurityStoreWrapper.putString("_login_user_id", userId);
		}
	}

	public static String getLoginUserId() {
		String loginUserId = IMPrefsTools.getStringPrefs(IMChannel.getApplication(),
				"_login_user_id");
		if (TextUtils.isEmpty(loginUserId)) {
			// Empty, not just null, triggers the fallback, so an empty id saved in preferences is
			// also looked up in the secure store.
			loginUserId = WXSecurityStoreWrapper.getString("_login_user_id");
		}
		return loginUserId;
	}

	public static void setLoginToken(String token) {
		boolean ret = WXSecurityStoreWrapper.putString("_login_token", token);
		if (!ret) {
			IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_login_token", token);
		}
	}

	public static String getLoginToken() {
		String loginToken = WXSecurityStoreWrapper.getString("_login_token");
		if (TextUtils.isEmpty(loginToken)) {
			loginToken = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "_login_token");
		}
		return loginToken;
	}

	public static void setUserLoginToken(String userId, String token) {
		// The per-user key is "_login_token" with the id appended, so user "u1" gives
		// "_login_token" + "u1"; a null userId appends the text "null".
		boolean ret = WXSecurityStoreWrapper.putString("_login_token" + userId, token);
		if (!ret)
			IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_login_token" + userId, token);
	}

	public static void setAppkey(String appkey) {
		IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_appkey", appkey);
	}

	public static String getAppkey() {
		return IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "_appkey");
	}

	public static void setPwdType(int type) {
		IMPrefsTools.setIntPrefs(IMChannel.getApplication(), "_pwd_type", type);
	}

	public static int getPwdType() {
		// Returns -1 when no password type has been stored.
		return IMPrefsTools.getIntPrefs(IMChannel.getApplication(), "_pwd_type", -1);
	}

	public static void markLoggedOut() {
		IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_HAS_LOUGOUT_", "logout");
	}

	public static void markLoggedIn() {
		IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "_HAS_LOUGOUT_", "login");
	}

	public static boolean isLoggedOut() {
		String state = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "_HAS_LOUGOUT_");
		// Any value other than the exact "logout", including a flag that was never set, counts as
		// not logged out.
		return "logout".equals(state);
	}

	public static void setAccountType(long type) {
		IMPrefsTools.setLongPrefs(IMChannel.getApplication(), "_account_type", type);
	}

	public static long getAccountType() {
		return IMPrefsTools.getLongPrefs(IMChannel.getApplication(), "_account_type", 0);
	}

	public static void setAppId(int appid) {
		// The int is widened and stored as a long; getAppId narrows it back with a cast, which is
		// lossless for values written here.
		IMPrefsTools.setLongPrefs(IMChannel.getApplication(), "_appid", appid);
	}

	public static int getAppId() {

		return (int) IMPrefsTools.getLongPrefs(IMChannel.getApplication(), "_appid", 0);
	}

}

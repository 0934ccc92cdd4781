/*
 * Maps app keys to user-id prefixes and back, keeping both directions in the "ywAccount"
 * SharedPreferences under "appkey"+key, "prefix"+prefix and "APPID_FROM_SRV"+key, with two
 * in-memory caches in front. The current app key (sAppKey) must be set by initAppKey or
 * saveAppKeyInfo before prepareTargetKey runs; that method loads the stored prefix and app id, or
 * fetches them through ChatMessageUtils when either is missing. getPrefix turns keys into prefixes
 * and resolvePrefix turns prefixes into keys, each falling back to its input when nothing is
 * stored, and makeFullUserId builds full ids from them. The same store also holds per-account JSON
 * of id and extra info.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.B2BConstant;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.util.SharedPreferencesCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * appkey 与用户前缀的映射工具
 * 
 */
public class ContactNameUtils {

	private static final String APPKEY = "appkey";
	private static final String PREFIX = "prefix";
	/**
	 * Prefix last read for sAppKey by prepareTargetKey.
	 */
	private static String appKeyValue;
	private static String sAppKey;
	/**
	 * Zero means unknown; getAppid then reports WXConstant.APPID.APPID_OPENIM instead.
	 */
	private static int appId = 0;
	private static SharedPreferences sSharedPreferences;
	/**
	 * appkey -> prefix cache filled by getPrefix, while prefixCache holds prefix -> appkey for
	 * resolvePrefix; only non-empty stored values are cached.
	 */
	private static Map<String, String> appKeyCache = new HashMap<String, String>();
	private static Map<String, String> prefixCache = new HashMap<String, String>();
	/**
	 * Mappings from the last server answer or saveAppKeyInfo, cleared or replaced on each of those
	 * calls.
	 */
	private static Map<String, String> serverAppKeys = new HashMap<String, String>();

	public static void initAppKey(String appKey) {
		// Only the first non-empty key is kept; later calls are ignored until saveAppKeyInfo
		// overwrites sAppKey.
		if (TextUtils.isEmpty(sAppKey)) {
			sAppKey = appKey;
			appKeyCache.clear();
		}
	}

	/**
	 * Seeds the four built-in keys so each maps to itself in both directions, both in storage and
	 * in serverAppKeys.
	 */
	private static void initDefaultKeys() {
		initPrefs();
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putString(APPKEY + "cntaobao", "cntaobao");
		editor.putString(APPKEY + "cnhhupan", "cnhhupan");
		editor.putString(APPKEY + "cnalichn", "cnalichn");
		editor.putString(APPKEY + "enaliint", "enaliint");

		editor.putString(PREFIX + "cntaobao", "cntaobao");
		editor.putString(PREFIX + "cnhhupan", "cnhhupan");
		editor.putString(PREFIX + "cnalichn", "cnalichn");
		editor.putString(PREFIX + "enaliint", "enaliint");
		SharedPreferencesCompat.apply(editor);
		serverAppKeys.put("cntaobao", "cntaobao");
		serverAppKeys.put("cnhhupan", "cnhhupan");
		serverAppKeys.put("cnalichn", "cnalichn");
		serverAppKeys.put("enaliint", "enaliint");
	}

	private static void initPrefs() {
		if (sSharedPreferences == null) {
			// Double-checked so that concurrent first calls open the preferences once; every
			// public reader calls this before touching sSharedPreferences.
			synchronized (ContactNameUtils.class) {
				if (sSharedPreferences == null) {
					sSharedPreferences = IMChannel.getApplication().getSharedPreferences("ywAccount",
							Context.MODE_PRIVATE);
				}
			}
		}
	}

	public static void saveAppKeyInfo(String appKey, int appId, String prefix) {
		serverAppKeys.clear();
		// A key known to B2BConstant wins; the given appId is used only when that lookup yields 0.
		ContactNameUtils.appId = B2BConstant.getAppId(appKey);
		if (ContactNameUtils.appId == 0) {
			ContactNameUtils.appId = appId;
		}
		sAppKey = appKey;
		initPrefs();
		// Defaults are applied before the new mapping, so saving one of the built-in keys
		// overwrites its seeded value.
		initDefaultKeys();
		serverAppKeys.put(appKey, prefix);
		prefixCache.clear();
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putString(APPKEY + appKey, prefix);
		editor.putString(PREFIX + prefix, appKey);
		editor.putInt("APPID_FROM_SRV" + sAppKey, ContactNameUtils.appId);
		// Cross-links the two built-in prefixes: saving prefix "cnhhupan" for key K also makes
		// resolvePrefix("cntaobao") return K, and the reverse; prefix must be non-null here.
		if (prefix.equals("cnhhupan"))
			editor.putString(PREFIX + "cntaobao", appKey);
		else if (prefix.equals("cntaobao"))
			editor.putString(PREFIX + "cnhhupan", appKey);
		SharedPreferencesCompat.apply(editor);
	}

	public static boolean isAppKeyAvailable(String appKey) {
		boolean isAvailable = false;
		initPrefs();
		if (TextUtils.isEmpty(appKey)) {
			throw new WXRuntimeException("illegal appkey");
		}
		// Keys accepted by AccountUtils.isAliGroupAccount, the one literal key checked alongside
		// them, and "cntaobao" count as available without stored data; any other key needs both a
		// stored prefix and a non-zero app id.
		if (AccountUtils.isAliGroupAccount(appKey) || "iogxhhoi".equals(appKey)) {
			isAvailable = true;
		} else if (appKey != null && !appKey.equals("cntaobao")) {
			String value = sSharedPreferences.getString(APPKEY + appKey, null);
			if (!TextUtils.isEmpty(value)) {
				isAvailable = (sSharedPreferences.getInt("APPID_FROM_SRV" + appKey, 0) != 0);
			}
		} else {
			//cntaobao 不需要请求服务器
			isAvailable = true;
		}
		return isAvailable;
	}

	private static boolean fetchAppKeyInfo(String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			throw new IllegalArgumentException("appkey is empty");
		}
		serverAppKeys.clear();
		// The returned map holds appkey -> prefix entries plus an "APPID_FROM_SRV" entry carrying
		// the app id; a null or empty result makes the method return false.
		serverAppKeys = ChatMessageUtils.getPrefixForAppKey(appKey);
		if (serverAppKeys == null) {
			serverAppKeys = new HashMap<String, String>();
		}
		if (serverAppKeys != null && serverAppKeys.size() > 0) {
			for (Map.Entry<String, String> e : serverAppKeys.entrySet()) {
				if ("APPID_FROM_SRV".equals(e.getKey())) {
					try {
						// A non-numeric app id falls back to APPID_OPENIM, and the value is stored
						// under sAppKey rather than under the appKey argument.
						appId = Integer.valueOf(e.getValue());
					} catch (NumberFormatException ee) {
						appId = WXConstant.APPID.APPID_OPENIM;
					}
					setIntPrefs("APPID_FROM_SRV" + sAppKey, appId);
					continue;
				}
				setStringPrefs(APPKEY + e.getKey(), e.getValue());
				setStringPrefs("prefix" + e.getValue(), e.getKey());
			}
			return true;
		}
		return false;
	}

	public static boolean prepareTargetKey() {
		initPrefs();
		if (TextUtils.isEmpty(sAppKey)) {
			throw new WXRuntimeException("should call prepareTargetKey first");
		}
		if (sAppKey != null && !sAppKey.equals("cntaobao")) {
			appKeyValue = sSharedPreferences.getString(APPKEY + sAppKey, null);
			appId = sSharedPreferences.getInt("APPID_FROM_SRV" + sAppKey, 0);
			// Either missing piece triggers a fetch, and the result then reports whether the
			// server returned any mapping.
			if (TextUtils.isEmpty(appKeyValue) || appId == 0) {
				return fetchAppKeyInfo(sAppKey);
			}
		} else if (sAppKey != null && (sAppKey.equals("cntaobao") || sAppKey.equals("cnhhupan"))) {
			return true;
		} else {
			return false;
		}
		return true;
	}

	private static void setStringPrefs(String attr, String value) {
		// Null values and empty keys are ignored; callers must already have run initPrefs, since
		// sSharedPreferences is used directly.
		if (TextUtils.isEmpty(attr) || (value == null)) {
			return;
		}
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putString(attr, value);
		SharedPreferencesCompat.apply(editor);
	}

	private static void setIntPrefs(String attr, int value) {
		if (TextUtils.isEmpty(attr)) {
			return;
		}
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putInt(attr, value);
		SharedPreferencesCompat.apply(editor);
	}

	public static String resolvePrefix(String prefix) {
		initPrefs();
		String usableKey = prefixCache.get(prefix);
		if (usableKey == null) {
			// Unknown prefixes resolve to themselves and are not cached, so a mapping saved later
			// is still picked up; "xyz" with nothing stored returns "xyz".
			usableKey = sSharedPreferences.getString(PREFIX + prefix, "");
			if (!TextUtils.isEmpty(usableKey)) {
				prefixCache.put(prefix, usableKey);
			} else {
				usableKey = prefix;
			}
		}
		return usableKey;
	}

	public static String resolvePrefixByUserId(String userId) {
		String prefix = AccountUtils.getPrefixFromUserId(userId);
		if (!TextUtils.isEmpty(prefix))
			return resolvePrefix(prefix);
		return null;
	}

	// full userid to short userid
	public static String getShortUserID(String userid) {
		return AccountUtils.getShortUserID(userid);
	}

	/**
	 * 获取appkey对应的前缀
	 */
	public static String getPrefix(String appkey) {
		initPrefs();
		String prefix = appKeyCache.get(appkey);
		if (prefix == null) {
			// Same rule in the other direction: an app key with no stored prefix is used as its
			// own prefix.
			prefix = sSharedPreferences.getString(APPKEY + appkey, "");
			if (sSharedPreferences != null && !TextUtils.isEmpty(prefix)) {
				appKeyCache.put(appkey, prefix);
			} else {
				prefix = appkey;
			}
		}
		return prefix;
	}

	public static String makeFullUserId(String appKey, String uid) {
		if (!TextUtils.isEmpty(uid)) {
			// Only the uid is lower-cased: appKey "cntaobao" with uid "ABC" gives "cntaobaoabc",
			// and a null uid is appended as the text "null".
			uid = uid.toLowerCase();
		}
		StringBuilder buffer = new StringBuilder(getPrefix(appKey));
		buffer.append(uid);
		return buffer.toString();
	}

	public static void saveAccountInfo(Account account) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", account.getLid());
			json.put("extraInfo", account.getAccountInfo().getExtraInfo());
			// Keyed by the account name; relies on initPrefs having run earlier, since
			// setStringPrefs does not call it.
			setStringPrefs(account.getAccountInfo().getAccount(), json.toString());
		} catch (JSONException e) {
			WxLog.w("warn", e);
		}
	}

	public static void loadAccountInfo(Account account) {
		initPrefs();
		String info = sSharedPreferences.getString(account.getAccountInfo().getAccount(), "");
		if (!TextUtils.isEmpty(info)) {
			try {
				JSONObject json = new JSONObject(info);
				// If "extraInfo" is absent, the ID is still set before the JSONException is
				// logged.
				account.getAccountInfo().setID(json.getString("userId"));
				account.getAccountInfo().setExtraInfo(json.getString("extraInfo"));
			} catch (JSONException e) {
				WxLog.w("warn", e);
			}
		}
	}

	public static int getAppid() {
		if (appId == 0) {
			WxLog.d("AccountInfoTools", "getAppid is 0");
			return WXConstant.APPID.APPID_OPENIM;
		} else {
			return appId;
		}
	}
}

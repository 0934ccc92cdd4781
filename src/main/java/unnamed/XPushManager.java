package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.hwpush.HWBroadcastReceiver;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.store.PersistManager;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.EMUICheckUtil;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.MIUICheckUtil;
import com.alibaba.wxlib.util.SysUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class XPushManager implements DumpCenter.IDumpListener {
	private static XPushManager instance;
	/**
	 * Defaults to true; init overrides it from the XPushConfigs preferences, and when it is false
	 * scheduleTokenUpdate does nothing.
	 */
	private boolean enableXPush;
	private String miPushAppId;
	private String miPushAppKey;
	/**
	 * Static and set by init; every preference key and request built here uses it, so before init
	 * it is null.
	 */
	public static String appKey;
	private String deviceId;
	/**
	 * Assigned as a side effect of isEmuiAvailable, not by init directly; null until that check
	 * runs.
	 */
	private PushPlugin emuiClient;
	/**
	 * Assigned as a side effect of isMiuiAvailable; null until that check runs.
	 */
	private MiPushPlugin miuiClient;
	/**
	 * Shared fallback returned whenever no usable server answer exists; callers receive this same
	 * instance.
	 */
	private static ApiResult<String> emptyResult = new ApiResult();
	private static ApiResult<Boolean> boolResult = new ApiResult();
	/**
	 * Client ids whose token upload is in flight; stops a second upload for the same id from being
	 * posted until the worker removes it.
	 */
	private Set<String> pendingUpdates;
	private String appName;
	/**
	 * emuiEnabled starts false and miuiEnabled true; scheduleTokenUpdate sends a vendor token's
	 * value only when its flag and notifications are both on, else an empty value.
	 */
	private boolean emuiEnabled;
	private boolean miuiEnabled;
	private int soundId;
	/**
	 * Built up by appendLog, each piece followed by ";", and attached to every trackEvent intent
	 * as log_extra.
	 */
	public static StringBuffer logExtra;
	/**
	 * Set only after every init step completes; later init calls then return at once.
	 */
	private boolean inited;

	/**
	 * Registers for dumps and resolves the app label once; a missing package is swallowed, leaving
	 * appName null so reportAppName tries again.
	 */
	private XPushManager() {
		this.enableXPush = true;
		this.emuiEnabled = false;
		this.miuiEnabled = true;
		this.pendingUpdates = new HashSet();
		DumpCenter.addListener(this);
		try {
			this.appName = SysUtil.sApp.getPackageManager()
					.getPackageInfo(SysUtil.sApp.getPackageName(), 0)
					.applicationInfo.loadLabel(SysUtil.sApp.getPackageManager())
					.toString();
			Logger.debug("XPushManager", "appName:" + this.appName);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	public static synchronized XPushManager getInstance() {
		if (instance == null) {
			instance = new XPushManager();
		}

		return instance;
	}

	private void prepare() {
	}

	/**
	 * Returns the in-memory id if set, else the part before the first "___" of the persisted
	 * value, caching it. Example: a stored "abc___xyz" yields and caches "abc"; an empty store
	 * returns "" and caches nothing.
	 */
	public synchronized String getDeviceId() {
		if (!TextUtils.isEmpty(this.deviceId)) {
			return this.deviceId;
		} else {
			String str = PersistManager.getInstance().getString(SysUtil.sApp, "push_device_id_key_v1", "");
			if (!TextUtils.isEmpty(str)) {
				String[] parts = str.split("___");
				if (parts != null && parts.length > 0) {
					this.deviceId = parts[0];
					return parts[0];
				}
			}

			return "";
		}
	}

	/**
	 * Blocking lookup that must not run on the main thread. With no appKey it returns a fresh
	 * result with code 98. Otherwise a cached id is trusted only when it and the device id are
	 * both longer than 8 characters and share their first 8; any other cached value falls through
	 * to a server request.
	 */
	public synchronized ApiResult<String> getClientId() {
		Logger.debug("XPushManager", "getClientId()");
		this.prepare();
		this.checkNotMainThread();
		ApiResult<String> ret = emptyResult;
		if (TextUtils.isEmpty(appKey)) {
			Logger.debug("XPushManager", "getClientId(), appKey is empty!");
			ret = new ApiResult();
			ret.setCode(98);
			return ret;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
			String clientId = prefs.getString("push_client_id_key_" + appKey, "");

			if (!TextUtils.isEmpty(clientId)) {
				Logger.info("XPushManager", "get client id from preferences:" + clientId + " appkey:" + appKey);
				String deviceId = this.getDeviceId();
				if (clientId.length() > 8 && deviceId.length() > 8) {
					if (clientId.substring(0, 8).equals(deviceId.substring(0, 8))) {
						ret = new ApiResult();
						ret.setCode(0);
						ret.setData(clientId);
						return ret;
					}

					Logger.debug("XPushManager", "cid和did前缀不一样");
				}
			}

			// The request body is a PushRequest carrying only the app key; a null response or
			// empty result returns emptyResult.
			ServerResponse response = this.requestService((new PushRequest(appKey)).toString(), "xpushnative://xpush/getClientId");
			if (response != null) {
				String result = response.getResult();
				if (!TextUtils.isEmpty(result)) {
					// Turns the parsed data object into its toString() form, or null when absent.
					TcmResultParser<String> parser = new TcmResultParser() {
						@Override
						protected Object convertData(Object json) {
							return toText(json);
						}

						protected String toText(Object json) {
							return json != null ? json.toString() : null;
						}
					};
					ret = parser.parse(result);
					if (ret == null) {
						ret = emptyResult;
					}

					// A successful id is written to the editor first and then checked. When both
					// ids exceed 8 characters but their first 8 differ, the entry is blanked and
					// emptyResult returned. Example: device id "12345678ab" accepts "12345678cd"
					// but rejects "87654321cd".
					if (ret.isSuccess()) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("push_client_id_key_" + appKey, ret.getData());
						Logger.debug("XPushManager", "getClientId()->did:" + this.getDeviceId() + ", cid:" + ret.getData());
						if (ret.getData().length() > 8 && this.getDeviceId().length() > 8) {
							if (!ret.getData().substring(0, 8).equals(this.getDeviceId().substring(0, 8))) {
								AppMonitorWrapper.alarmCommitFail("XPush", "XPushIds", "-1", "did和cid前缀不一致");
								ret = emptyResult;
								editor.putString("push_client_id_key_" + appKey, "");
							} else {
								AppMonitorWrapper.alarmCommitSuccess("XPush", "XPushIds");
							}
						} else if (!TextUtils.isEmpty(this.getDeviceId())) {
							AppMonitorWrapper.alarmCommitFail("XPush", "XPushIds", "-2", "did:" + this.getDeviceId() + "或者cid:" + ret.getData() + "为空!");
							ret = emptyResult;
							editor.putString("push_client_id_key_" + appKey, "");
						}

						// One commit writes whatever value the checks left in the editor.
						editor.commit();
					}
				}
			}

			return ret;
		}
	}

	/**
	 * getServerTime passes a null body here.
	 */
	private ServerResponse requestService(String body, String cmd) {
		return VConnManager.getInstance().requestService(body, cmd);
	}

	/**
	 * Runs once. Order matters: appKey and enableXPush are set first, the vendor checks then fill
	 * miuiClient and emuiClient, the connection layer starts with its listeners, and only then is
	 * inited set.
	 */
	public void init(final Context context, final String apkKey, final PushInitializer initializer) {
		if (!this.inited) {
			appKey = apkKey;
			this.enableXPush = IMPrefsTools.getPreferences(SysUtil.sApp, "XPushConfigs").getBoolean("enableXPush", this.enableXPush);
			int icon = context.getApplicationInfo().icon;
			// isMiuiAvailable both tests and assigns miuiClient, so it must run before the
			// miuiClient uses below.
			if (MIUICheckUtil.isMIUI() && this.isMiuiAvailable()) {
				Logger.debug("XPushManager", "MIUI手机，注册小米push");
				// The MiPush id and key are read through readMiPushMeta only when the plugin
				// reports push enabled; values already set are kept.
				if (this.miuiClient != null && this.miuiClient.isPushEnabled()) {
					this.readMiPushMeta();
				}

				// Registration needs both values; when either is missing on a MIUI device only an
				// error is logged.
				if (!TextUtils.isEmpty(this.miPushAppKey) && !TextUtils.isEmpty(this.miPushAppId)) {
					Logger.debug("XPushManager", "miPushAppKey:" + this.miPushAppKey + ", miPushAppId:" + this.miPushAppId);
					if (this.miuiClient != null) {
						this.miuiClient.setDebug(SysUtil.isDebug());
						this.miuiClient.register(context, this.miPushAppId, this.miPushAppKey, apkKey);
					}
				} else if (MIUICheckUtil.isMIUI()) {
					Logger.logError("XPushManager", "用户没有在AndroidManifest中填写小米push的appKey和appId");
				}
			} else if (SysUtil.isDebug()) {
				Logger.debug("XPushManager", "非MIUI手机，不注册小米push");
			}

			boolean should = this.shouldRegister(context);
			if (should) {
				;
			}

			// emuiClient is checked after isEmuiAvailable has refreshed it; two local receivers
			// are registered, one per action.
			if (EMUICheckUtil.isEMUI() && this.isEmuiAvailable() && this.emuiClient != null && this.emuiClient.isAvailable()) {
				LocalBroadcastManager.getInstance(context).registerReceiver(new HWBroadcastReceiver(), new IntentFilter("com.alibaba.hwpush.action_token"));
				LocalBroadcastManager.getInstance(context).registerReceiver(new HWBroadcastReceiver(), new IntentFilter("com.alibaba.hwpush.action_msg"));
				Logger.info("XPushManager", "华为手机，注册华为Push");
				this.emuiClient.init(context);
			}

			this.setIcon(icon);
			// onOpen starts the service through ServiceChooseHelper; onClose calls
			// setDebugEnabled(false) on the initializer when one was given.
			VConnManager.getInstance().init(context, apkKey, new ConnListener() {
				@Override
				public void onOpen() {
					ServiceChooseHelper.startTcmsWithLoginFlag(context, this.getClass().getName());
				}

				@Override
				public void onClose() {
					if (initializer != null) {
						initializer.setDebugEnabled(false);
					}

				}
			}, new PushListener2() {
				// Every notification blanks the cached client id, so the next getClientId goes to
				// the server.
				@Override
				public void onNotification(Context context, String pushMsg) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("push_client_id_key_" + XPushManager.appKey, "");
					editor.commit();
				}

				@Override
				public void onNoticeClick(Context context, String pushMsg) {
				}
			});
			// The initializer, which may be null, becomes PushCallbackManager's callback.
			PushCallbackManager.getInstance().setCallback(initializer);
			this.reportAppName();
			this.inited = true;
		}

	}

	public String getType(Intent intent) {
		return intent.getStringExtra("xpush_type");
	}

	/**
	 * Returns 0 when the intent has no xpush_msg_id extra.
	 */
	public long getMsgId(Intent intent) {
		return intent.getLongExtra("xpush_msg_id", 0L);
	}

	public String getData(Intent intent) {
		return intent.getStringExtra("xpush_data");
	}

	public String getMsgSign(Intent intent) {
		return intent.getStringExtra("xpush_msg_sign");
	}

	/**
	 * The icon id is kept in CounterHolder.firstCount; init passes the application icon.
	 */
	public void setIcon(int icon) {
		CounterHolder.firstCount = icon;
	}

	/**
	 * Throws IllegalStateException on the main Looper; getClientId, getServerTime, trackEvent and
	 * updateDeviceToken call it first because they make service requests or start services.
	 */
	private void checkNotMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("TCMSManager must be invoked not in the main thread.");
		}
	}

	/**
	 * Falls back to the local clock whenever the server answer is missing, not a success, or not
	 * positive. Example: a server time of 0 leaves System.currentTimeMillis() as the result.
	 */
	public long getServerTime() {
		this.checkNotMainThread();
		long ret = System.currentTimeMillis();
		ServerResponse response = this.requestService((String)null, "xpushnative://xpush/getServiceTime");
		if (response != null) {
			String result = response.getResult();
			if (!TextUtils.isEmpty(result)) {
				TcmResultParser<Long> parser = new TcmResultParser() {
					@Override
					protected Object convertData(Object json) {
						return toLong(json);
					}

					protected Long toLong(Object json) {
						return json != null ? Long.parseLong(json.toString()) : null;
					}
				};
				ApiResult<Long> ret2 = parser.parse(result);
				if (ret2 == null) {
					ret2 = new ApiResult();
				}

				if (ret2.isSuccess()) {
					Long ts = ret2.getData();
					if (ts > 0L) {
						ret = ts;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Synchronized on the class and creates the buffer on first use. Example: appendLog("a") then
	 * appendLog("b") gives "a;b;".
	 */
	public static synchronized void appendLog(String extra) {
		if (logExtra == null) {
			logExtra = new StringBuffer();
		}

		logExtra.append(extra).append(";");
	}

	/**
	 * Sends the event as extras of an explicit intent to TCMSService in the package named by
	 * ServiceChooseHelper.getRegInfo. Null page and args become empty strings; the app key, log
	 * extra and signature are added only when non-empty.
	 */
	public void trackEvent(int type, String eventId, String page, String arg1, String arg2, String arg3, Properties properties, boolean onlyReport, String appKey2) {
		this.checkNotMainThread();
		Intent intent = new Intent();
		intent.putExtra("command", "xpushnative://xpush/userTrackEvent?" + null);
		intent.putExtra("log_type", type);
		intent.putExtra("log_event_id", eventId);
		intent.putExtra("log_page", page == null ? "" : page);
		intent.putExtra("log_arg1", arg1 == null ? "" : arg1);
		intent.putExtra("log_arg2", arg2 == null ? "" : arg2);
		intent.putExtra("log_arg3", arg3 == null ? "" : arg3);
		if (!TextUtils.isEmpty(appKey2)) {
			intent.putExtra("log_appkey", appKey2);
		}

		intent.putExtra("log_with_report", onlyReport);
		if (!TextUtils.isEmpty(logExtra)) {
			intent.putExtra("log_extra", logExtra.toString());
		}

		if (!TextUtils.isEmpty(SysUtil.sSignature)) {
			intent.putExtra("log_sig", SysUtil.sSignature);
		}

		// Properties are copied last, so one with the same name as an earlier extra replaces it;
		// keys and values are cast to String, and other types throw ClassCastException.
		if (properties != null && !properties.isEmpty()) {
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				intent.putExtra((String)entry.getKey(), (String)entry.getValue());
			}
		}

		ClientRegInfo regInfo = ServiceChooseHelper.getRegInfo(SysUtil.sApp, true);
		String app = regInfo.appname;
		ComponentName componentName = new ComponentName(app, TCMSService.class.getName());
		intent.setComponent(componentName);
		SysUtil.startServiceSafely(intent);
	}

	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		// Prints only when the first argument is "XPushManager"; any other dump request is
		// ignored.
		if (args != null && args.length >= 1 && "XPushManager".equals(args[0])) {
			writer.println("XPushManager Info:");
			writer.println(" appKey:" + appKey);
			writer.println(" did:" + this.getDeviceId());
			writer.println(" AppCid:" + PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp).getString("push_client_id_key_" + appKey, ""));
		}

	}

	/**
	 * Does nothing when XPush is disabled, the cached client id is empty, or an upload for that id
	 * is already pending. The worker always sends the client id token, plus one token per vendor
	 * whose check passes.
	 */
	public void scheduleTokenUpdate() {
		if (this.enableXPush) {
			final String cid = this.getCachedClientId(appKey);
			if (!TextUtils.isEmpty(cid) && !this.pendingUpdates.contains(cid)) {
				this.pendingUpdates.add(cid);
				WXThreadPoolMgr.getInstance().post(new Runnable() {
					@Override
					public void run() {
						List<PushToken> tokens = new ArrayList();
						tokens.add(XPushManager.this.buildClientIdToken());
						PushToken token;
						if (MIUICheckUtil.isMIUI() && XPushManager.this.isMiuiAvailable()) {
							token = XPushManager.this.buildMiPushToken();
							if (SysUtil.isNotificationEnabled() && XPushManager.this.miuiEnabled) {
								tokens.add(token);
							} else {
								// The token stays in the list with an empty value, so its type is
								// still sent when notifications or the flag are off.
								token.setValue("");
								tokens.add(token);
							}
						}

						if (EMUICheckUtil.isEMUI() && XPushManager.this.isEmuiAvailable()) {
							token = XPushManager.this.buildHwPushToken();
							if (SysUtil.isNotificationEnabled() && XPushManager.this.emuiEnabled) {
								tokens.add(token);
							} else {
								token.setValue("");
								tokens.add(token);
							}
						}

						PushToken[] toks = tokens.toArray(new PushToken[tokens.size()]);
						int retCode = XPushManager.this.updateDeviceToken(cid, toks);
						// The id leaves pendingUpdates after any returned code, so a failed upload
						// can be scheduled again.
						XPushManager.this.pendingUpdates.remove(cid);
						if (retCode != 0) {
							Logger.logWarn("XPushManager", "updateDeviceToken failed,retCode: " + retCode);
							AppMonitorWrapper.alarmCommitFail("XPUSH", "XPUSH_UDTOKEN", retCode + "", "updateDeviceToken failed!");
						} else {
							Logger.debug("XPushManager", "updateDeviceToken success,retCode: " + retCode);
							AppMonitorWrapper.alarmCommitSuccess("XPUSH", "XPUSH_UDTOKEN");
						}

					}
				});
			}

		}
	}

	/**
	 * Returns 901 without a request when the client id is empty or there are no tokens. The body
	 * is a PushRequest with the client id in tag and the token list; the result is the parsed
	 * code, or emptyResult's code when the response or the parse result is null.
	 */
	private int updateDeviceToken(String clientId, PushToken... tokens) {
		this.checkNotMainThread();
		Logger.debug("XPushManager", "clientId:" + clientId + ", DeviceToken:" + Arrays.toString(tokens));
		if (!TextUtils.isEmpty(clientId) && tokens != null && tokens.length != 0) {
			ApiResult<String> ret = emptyResult;
			Logger.debug("XPushManager", "updateDeviceToken size:" + tokens.length);
			PushRequest tagParam = new PushRequest(appKey);
			tagParam.tag = clientId;

			ArrayList<PushToken> list = new ArrayList<>(tokens.length);
			for (PushToken t : tokens) {
				list.add(t);
			}
			tagParam.tokens = list;
			ServerResponse response = this.requestService(tagParam.toString(), "xpushnative://xpush/updateDeviceToken");
			TcmResultParser<String> parser = new TcmResultParser() {
				@Override
				protected Object convertData(Object json) {
					return toText(json);
				}

				protected String toText(Object json) {
					return json != null ? json.toString() : null;
				}
			};
			if (response == null) {
				return ret.getCode();
			}
			ApiResult<String> parsed = parser.parse(response.getResult());
			return (parsed == null ? emptyResult : parsed).getCode();
		} else {
			return 901;
		}
	}

	/**
	 * Reads the per-appKey id from push_sp and falls back to the MIPUSH store's "id" only when
	 * SysUtil.sAPPID is 1; without a plugin the token is returned unset. The token gets type 2.
	 */
	private PushToken buildMiPushToken() {
		PushToken token = new PushToken();
		if (this.isMiuiAvailable()) {
			String regId = IMPrefsTools.getPreferences(SysUtil.sApp, "push_sp")
					.getString("miPush_regId_key_" + appKey, "");
			if (TextUtils.isEmpty(regId) && SysUtil.sAPPID == 1) {
				regId = IMPrefsTools.getPreferences(SysUtil.sApp, "MIPUSH")
						.getString("id", "");
			}

			token.setEnvironment("production");
			token.setType(2);
			token.setValue(regId);
		}

		return token;
	}

	/**
	 * Type 6 token built from the cached id, which may be empty.
	 */
	public PushToken buildClientIdToken() {
		String cid = this.getCachedClientId(appKey);
		PushToken token = new PushToken();
		token.setEnvironment("production");
		token.setType(6);
		token.setValue(cid);
		return token;
	}

	/**
	 * Same lookup as buildMiPushToken, using the push_token_key_ prefix and the HWPUSH fallback;
	 * it gets type 3, and unlike the MiPush token no environment is set.
	 */
	public PushToken buildHwPushToken() {
		PushToken token = new PushToken();
		if (this.isEmuiAvailable()) {
			String regId = IMPrefsTools.getPreferences(
					SysUtil.sApp, "push_sp")
					.getString("push_token_key_" + appKey, "");
			if (TextUtils.isEmpty(regId) && SysUtil.sAPPID == 1) {
				regId = IMPrefsTools.getPreferences(SysUtil.sApp, "HWPUSH")
						.getString("id", "");
			}

			token.setValue(regId);
			token.setType(3);
		}

		return token;
	}

	/**
	 * Reads the same default-preferences key that getClientId writes; returns "" when the key is
	 * absent.
	 */
	public String getCachedClientId(String appKey) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
		return pref.getString("push_client_id_key_" + appKey, "");
	}

	/**
	 * Fills each value only while it is still empty, so values already set are kept.
	 */
	private void readMiPushMeta() {
		if (TextUtils.isEmpty(this.miPushAppId)) {
			this.miPushAppId = SysUtil.readMetaDataFromApplication("miPushAppId");
		}

		if (TextUtils.isEmpty(this.miPushAppKey)) {
			this.miPushAppKey = SysUtil.readMetaDataFromApplication("miPushAppKey");
		}

	}

	private boolean shouldRegister(Context context) {
		return true;
	}

	/**
	 * Repeats the label lookup if the constructor failed, then sends the app name and key to
	 * TCMSService in this app with action set_app_name; any exception is logged, not thrown.
	 */
	private void reportAppName() {
		try {
			if (TextUtils.isEmpty(this.appName)) {
				this.appName = SysUtil.sApp.getPackageManager()
						.getPackageInfo(SysUtil.sApp.getPackageName(), 0)
						.applicationInfo
						.loadLabel(SysUtil.sApp.getPackageManager())
						.toString();
			}

			ComponentName componentName = new ComponentName(SysUtil.sApp, TCMSService.class.getName());
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.setAction("set_app_name");
			intent.putExtra("AppName", this.appName);
			intent.putExtra("AppKey", appKey);
			SysUtil.startServiceSafely(intent);
		} catch (Exception e) {
			Logger.logErrorThrowable("XPushManager", e.getCause());
		}

	}

	public int getSoundId() {
		return this.soundId;
	}

	/**
	 * Each call replaces emuiClient with the factory's current plugin, possibly null; when the
	 * factory itself is null, emuiClient is left unchanged.
	 */
	private boolean isEmuiAvailable() {
		HwPushPluginFactory factory = HwPushPluginCreator.getInstance().getHwPushPlugin();
		if (factory != null) {
			this.emuiClient = factory.getPlugin();
			if (this.emuiClient != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same side effect as isEmuiAvailable, applied to miuiClient.
	 */
	private boolean isMiuiAvailable() {
		MiPushPluginFactory factory = MiPushPluginCreator.getInstance().getMiPushPlugin();
		if (factory != null) {
			this.miuiClient = factory.getPlugin();
			if (this.miuiClient != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whatever the last isMiuiAvailable call stored; null before any check.
	 */
	public MiPushPlugin getMiuiClient() {
		return this.miuiClient;
	}
}

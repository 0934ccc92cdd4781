/*
 * Wraps an optional push-connection library behind a singleton, so the rest of the IM code can
 * call it whether or not that library is present. The static initializer checks for the service
 * class once, and nearly every entry point tests that flag before delegating. `init(Application,
 * ...)` registers two broadcast receivers, maps the environment, and then either starts the
 * connection manager directly or sets up the push manager. That push manager callback handles
 * control messages and forwards all other messages to the registered listeners. Client-id updates
 * are stored in `IMChannel.sClientId` and reported through a private handler thread with a delay
 * that restarts on each update.
 */
package com.alibaba.mobileim.xplugin.tcms;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.DataNetworkManager;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.env.YWEnvType;
import com.alibaba.tcms.service.TCMSService;
import unnamed.VersionChecker;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import unnamed.ApiResult;
import unnamed.ClientRegInfo;
import unnamed.ConnListener;
import unnamed.EnvManager;
import unnamed.EnvSwitcher;
import unnamed.Logger;
import unnamed.PushDispatcher;
import unnamed.PushInitializer;
import unnamed.SdkHelper;
import unnamed.ServiceChooseHelper;
import unnamed.XPushConfig;
import unnamed.XPushManager;

public class TcmsOperWrapper {
	private static boolean tcmsAvailable;
	private static ActivateCallback activateCallback;
	private static final Set<PushInitializer> listeners;
	private HandlerThread handlerThread;
	private static int serverTimeOffset = 0;
	static {
		try {
			// `forName` throws instead of returning null, so a normal return means the class
			// loaded and the flag is true; `ClassNotFoundException` sets it to false.
			tcmsAvailable = (Class.forName("com.alibaba.tcms.service.TCMSService") != null);
		} catch (ClassNotFoundException e) {
			tcmsAvailable = false;
		}

		listeners = new HashSet<PushInitializer>();
	}

	/**
	 * The holder class is initialized only when `getInstance` first touches it, and class
	 * initialization runs once, so there is a single instance.
	 */
	static class SingletonHolder {
		private static TcmsOperWrapper instance = new TcmsOperWrapper();

		private SingletonHolder() {
		}
	}

	public static void init(ActivateCallback callback) {
		activateCallback = callback;
	}

	public void startTcmsService(Context context) {
		if (tcmsAvailable) {
			ServiceChooseHelper.startTcmsIfAbsent(context, "");
		}
	}

	public void resetConnection() {
		if (tcmsAvailable) {
			VConnManager.getInstance().resetConnection();
		}
	}
	
	public boolean isXpushEnabled(){
		if(tcmsAvailable){
			return XPushConfig.isXPushEnable();
		}
		return false;
	}

	public static void doCheck(String variation) {
		if (tcmsAvailable) {
			VersionChecker.doCheck(variation);
		}
	}

	public static void sendTcmsMessage(String data) {
		if (tcmsAvailable) {
			XPushManager.appendLog(data);

		}
	}

	public static void initAppIds() {

		setAcceptedCodes(XPushConfig.getPushAppIds());
	}

	public static void setAcceptedCodes(Set<Integer> codeSet) {
		if (tcmsAvailable) {
			PushDispatcher pd = PushDispatcher
					.getInstance(SysUtil.sApp);
			pd.clearNotifications(SysUtil.sApp.getPackageName(), codeSet);
		}
	}

	public static void updateServerTime(long stamp) {
		if (tcmsAvailable) {
			// Converts the server stamp from seconds to milliseconds and subtracts local time. For
			// example, stamp 1000 with a local time of 999500 ms gives an offset of 500. The int
			// cast keeps only 32 bits, so gaps beyond about 24.8 days wrap.
			int offset = (int) (stamp * 1000L - System.currentTimeMillis());
			// The service is started only when the offset changes, so repeated stamps with the
			// same skew send nothing.
			if (offset != serverTimeOffset) {
				serverTimeOffset = offset;
				Intent intent = new Intent("UpdateServerTime");
				intent.setComponent(new ComponentName(SysUtil.sApp, "com.alibaba.tcms.service.TCMSService"));
				intent.putExtra("UpdateServerTimeExtra", serverTimeOffset);
				intent.setPackage(SysUtil.sApp.getPackageName());
				SysUtil.startServiceSafely(intent);
				WxLog.d("TcmsOperWrapper", "更新服务端时间到tcms，偏移量:" + serverTimeOffset);
			}
		}
	}

	public static TcmsOperWrapper getInstance() {
		return SingletonHolder.instance;
	}

	public boolean isTcmsAvailable() {
		return tcmsAvailable;
	}

	/**
	 * Returns an empty string, not null, when the library is absent.
	 */
	public String getPrivateChannelNo() {
		return tcmsAvailable ? VConnManager.getInstance()
				.getPrivateChannelNo() : "";
	}

	public void bindChannelNo(String channelNo) {
		if (tcmsAvailable) {
			SdkHelper.removePublicClient(SysUtil.sApp, channelNo);
		}
	}

	public WXType.WXEnvType getEnvType() {
		if (!tcmsAvailable) {
			return WXType.WXEnvType.online;
		}
		// `ONLINE`, or any value not matched below, maps to `online`.
		WXType.WXEnvType envType = WXType.WXEnvType.online;
		TcmsEnvType yw = EnvManager.getInstance()
				.getEnv(SysUtil.sApp);
		if (yw == TcmsEnvType.DAILY) {
			envType = WXType.WXEnvType.daily;
		} else if (yw == TcmsEnvType.PRE) {
			envType = WXType.WXEnvType.pre;
		} else if (yw == TcmsEnvType.TEST) {
			envType = WXType.WXEnvType.test;
		} else if (yw == TcmsEnvType.SANDBOX) {
			envType = WXType.WXEnvType.sandbox;
		}
		return envType;
	}

	/**
	 * 初始化推送通道
	 * 
	 * @param context
	 *            context
	 * @param channelNo
	 *            tcms渠道号
	 * @param envType
	 *            当前的环境。
	 */
	public void init(Application context, String channelNo, WXType.WXEnvType envType) {
		if (!tcmsAvailable)
			return;
		context.registerReceiver(new TcmsActionBroadcastReceiver(), new IntentFilter("com.alibaba.mobileim.TCMS_NOTIFY_XPUSH_ENABLE_ACTION"));
		// The service broadcast is delivered only from senders holding the connection manager's
		// broadcast permission.
		context.registerReceiver(new InternalBroadcastReceiver(), new IntentFilter("ChannelNoAction"), VConnManager.PERMISSION_TCMS_BROADCAST, null);
		YWEnvType ywEnvType = null;
		if (envType == WXType.WXEnvType.online) {
			ywEnvType = YWEnvType.ONLINE;
		} else if (envType == WXType.WXEnvType.daily) {
			ywEnvType = YWEnvType.DAILY;
		} else if (envType == WXType.WXEnvType.pre) {
			ywEnvType = YWEnvType.PRE;
		} else if (envType == WXType.WXEnvType.sandbox) {
			ywEnvType = YWEnvType.SANDBOX;
		} else if (envType == WXType.WXEnvType.test) {
			ywEnvType = YWEnvType.TEST;
		} else {
			ywEnvType = YWEnvType.ONLINE;
		}
		EnvSwitcher.switchEnvironment(context, ywEnvType);

		int logLevel = SysUtil.isDebug() ? 3 : 255;
		Logger.initLogLevel(logLevel);

		// With an empty channel number, only the connection manager starts, with no-op listeners.
		// No handler thread, push manager or client-id reporting is set up.
		if (TextUtils.isEmpty(channelNo)) {
			VConnManager.getInstance().init(context, channelNo, new ConnListener() {

				@Override
				public void onOpen() {
				}

				@Override
				public void onClose() {
				}
			}, null);
		} else {

			// A dedicated looper runs the client-id report off the caller's thread and lets it be
			// delayed and cancelled.
			handlerThread = new HandlerThread("TcmsOperWrapper");
			handlerThread.start();
			final Handler handler = new Handler(handlerThread.getLooper());

			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// The client id is read when the runnable runs, not when it is posted, so the
					// latest value is the one reported.
					if (!TextUtils.isEmpty(IMChannel.sClientId)) {
						TcmsOperWrapper.sendAppCid(IMChannel.sClientId);
						XPushManager.getInstance().scheduleTokenUpdate();
						synchronized (listeners) {
							for (PushInitializer callback : listeners) {
								callback.setAccountName(IMChannel.sClientId);
							}
						}
					}
				}
			};

			XPushManager.getInstance().init(context, channelNo, new PushInitializer() {
				// One timestamp is shared by `activeim` and `uploadLog`, so either message
				// suppresses both for 5 s. For example, `activeim` at 0 ms followed by `uploadLog`
				// at 3000 ms is skipped, because 3000 is not greater than 5000.
				long lastActiveTime = 0l;

				@Override
				public void initPush(Context context, final String message) {
					long time;
					if ("activeim".equals(message)) {
						if (activateCallback != null) {
							// The foreground flags are set on every `activeim` while a callback
							// exists; only the callback itself is throttled. With no callback, the
							// timestamp is not updated either.
							SysUtil.setShouldKeepForeground(true);
							InetIO.getInstance().java_nSetForeground(1);
							time = System.currentTimeMillis();
							if (time - lastActiveTime > 5 * 1000) {
								lastActiveTime = time;
								activateCallback.onActiveIm(message);
							}
						}
					} else if ("uploadLog".equals(message)) {

						// The timestamp advances even when no client id is known, so an
						// `uploadLog` that does nothing still blocks the next one for 5 s.
						time = System.currentTimeMillis();
						if (time - lastActiveTime > 5 * 1000) {
							lastActiveTime = time;
							if (!TextUtils.isEmpty(IMChannel.sClientId)) {
								Runnable run = new Runnable() {

									@Override
									public void run() {
										// The file name follows the pattern
										// `log_yyyyMMdd_HHmmss.txt`. The dump and log are written
										// first, the connection manager then writes to the same
										// file, and the upload is keyed by the client id.
										String dateTime = new SimpleDateFormat(
												"yyyyMMdd_HHmmss", Locale
														.getDefault())
												.format(new Date());
										String fileName = SysUtil.getLogPath()
												+ "log_" + dateTime + ".txt";
										LogUpload.writeFileOfDumpAndLog(fileName);

										VConnManager.getInstance()
												.writeLogToFile(
														fileName);
										LogUpload.uploadLogFileWithCmd(IMChannel.sClientId);
									}
								};
								LogHelper.asyncRun(run);
							}
						}
					} else if ((SysUtil.sSignature + ":setChannelPrivate:")
							.equals(message)) {
						SysUtil.setShareChannelDomain(3);
					} else if ((SysUtil.sSignature + ":setChannelPublic:")
							.equals(message)) {
						SysUtil.setShareChannelDomain(2);
					} else if ((SysUtil.sSignature + ":enableXpushLogin:").equals(message)) {
						// The signature-prefixed and TTID-prefixed forms behave the same way.
						// Enabling also re-checks the active data network, while disabling only
						// writes the preference.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("config_offlinemsg_xpush", true).apply();

						DataNetworkManager.getInstance().searchActiveDataNetworkType();
					} else if ((SysUtil.sSignature + ":disableXpushLogin:").equals(message)) {
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("config_offlinemsg_xpush", false).apply();
					} else if ((SysUtil.sTTID + ":enableXpushLogin:").equals(message)) {
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("config_offlinemsg_xpush", true).apply();

						DataNetworkManager.getInstance().searchActiveDataNetworkType();
					} else if ((SysUtil.sTTID + ":disableXpushLogin:").equals(message)) {
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("config_offlinemsg_xpush", false).apply();
					} else {
						// Each unrecognised message goes to each registered listener, with the set
						// locked against concurrent changes.
						if (listeners != null) {
							synchronized (listeners) {
								for (PushInitializer initializer : listeners) {
									initializer.initPush(context, message);
								}
							}
						}
					}
				}

				@Override
				public void setAccountName(String clientId) {
					Logger.info("TcmsOperWrapper", "clientID:" + clientId + ", 将更新后的clientId上报服务器");
					IMChannel.sClientId = clientId;
					// Removing before posting restarts the 3 s delay. For example, ids set at 0 s
					// and 2 s produce a single report at 5 s carrying the second id.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 3 * 1000);
				}

				@Override
				public void setDebugEnabled(boolean enable) {
					IMChannel.sXpushEnable = enable;
					Logger.info("TcmsOperWrapper", "xpush enable:" + IMChannel.sXpushEnable);

					synchronized (listeners) {
						for (PushInitializer initializer : listeners) {
							initializer.setDebugEnabled(enable);
						}
					}
				}

			});

			// The client id is fetched on a pool thread. Only result code 0 stores it and posts
			// the report immediately.
			WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

				@Override
				public void run() {
					ApiResult<String> apiResult = XPushManager.getInstance().getClientId();
					if (apiResult.getCode() == 0) {
						IMChannel.sClientId = apiResult.getData();
						handler.post(runnable);
					}
				}
			});
		}
	}

	/**
	 * Tells the service which client id belongs to this app key.
	 */
	private static void sendAppCid(String clientId) {
		if (tcmsAvailable) {
			// send appcid
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(SysUtil.sApp,
					TCMSService.class.getName()));
			intent.setAction("send_app_cid");
			intent.putExtra("AppKey", SysUtil.getAppkey());
			intent.putExtra("AppCid", clientId);

			SysUtil.startServiceSafely(intent);
		}
	}

	public void clearWearyCheck() {
		if (tcmsAvailable) {
			VConnManager.getInstance().clearWearyCheck();
		}
	}
	
	public void sendHeartbeat() {
		if (tcmsAvailable) {
			VConnManager.getInstance().sendHeartbeat();
		}
	}

	/**
	 * 监听渠道号广播
	 *
	 */
	static class InternalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent != null) {
					// A null action throws inside the try and is only logged.
					if (intent.getAction().equals("ChannelNoAction")) {
						String channel = intent.getStringExtra("ChannelNo");
						String fromPackage = intent.getStringExtra("PackageName");
						// Only broadcasts whose package extra names this app update the native
						// channel number.
						if (context.getPackageName().equals(fromPackage)) {
							WxLog.d("TcmsOperWrapper", "receive ChannelNo in InternalBroadcastReceiver:" + channel + ", from:" + fromPackage);
							InetIO.getInstance().java_nsetChannelNo(channel);
						}
					}
				}
			} catch (Throwable e) {
				WxLog.e("TcmsOperWrapper", e.getMessage());
			}
		}

	}


	static class TcmsActionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			WxLog.d("TcmsOperWrapper", "action: " + intent.getAction());
			try {
				if ("com.alibaba.mobileim.TCMS_NOTIFY_XPUSH_ENABLE_ACTION".equals(intent.getAction())) {
					ClientRegInfo regInfo = ServiceChooseHelper.getRegInfo(context, true);
					// The broadcast counts only if the current registration's app name matches the
					// sender extra.
					if (regInfo != null && regInfo.appname.equals(intent.getStringExtra("tcms_action_from"))) {
						// A missing extra reads as 0, and only 1 is treated as enabled.
						int xpushStatus = intent.getIntExtra("xpush_enable_status", 0);
						// Once a status other than 1 clears the rely flag, later broadcasts stop
						// reaching `InetIO` until that flag is set true again.
						if (XPushConfig.isRelyOnXPush()) {
							InetIO.getInstance().notifyXPushEnableWrapper(xpushStatus);
							XPushConfig.setRelyOnXPush(xpushStatus == 1);
						}
						// Every status other than 1 is counted in monitoring, whether or not the
						// rely flag was set.
						if (xpushStatus != 1) {
							AppMonitorWrapper.counterCommit("XPush", "XPushRely", String.valueOf(xpushStatus), 1.0);
						}
						//持久化
						IMPrefsTools.getPreferences(SysUtil.sApp, "xpush_status").edit().putInt("xpushStatus", xpushStatus).apply();
					}
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Set through the static `init`. It is called from the push callback when an `activeim`
	 * message arrives, at most once every 5 s.
	 */
	public interface ActivateCallback {

		void onActiveIm(String message);

	}
}

/*
 * Turns push payload JSON into PushMessage objects and applies per-app settings from appInfos,
 * whose keys are appId plus a suffix. dispatchPushMessage acts only on cmdid 1: it parses that
 * command's params and passes the message to PushDispatcher. reportArrival commits arrival-delay
 * counters, computed from server time and the time taken from the message id. Ring and vibration
 * are turned off inside a quiet window that can be configured and defaults to 23:00 to 08:00.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.tcms.notice.PushMessage;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageParser {
	/**
	 * @param data
	 *            JSON串
	 * @param appId
	 *            pushAppId
	 * @param appInfos
	 *            设置打开、关闭,图标id,sound等信息
	 * @param pushSetting
	 *            设置打开、关闭信息
	 */
	public static PushMessage parsePushMessage(String data, String appId, HashMap<String, Object> appInfos, HashMap<String, Boolean> pushSetting) {
		PushMessage msg = null;
		// Only JSONException is caught: malformed JSON or a missing content field returns null.
		try {
			JSONObject jsonParams = new JSONObject(data);
			msg = new PushMessage();
			msg.content = jsonParams.getString("content");
			if (jsonParams.has("title")) {
				msg.title = jsonParams.getString("title");
				if (!TextUtils.isEmpty(msg.title)) {//title 不为空时，使用其hashCode作为notifyId
					msg.notifyId = msg.title.hashCode();
				} else {
					msg.notifyId = 0;
				}
			}
			if (jsonParams.has("session_id")) {
				msg.extra.put("cvsId", jsonParams.getString("session_id"));//会话标识
			}
			if (jsonParams.has("target_id")) {
				msg.extra.put("receiverId", jsonParams.getString("target_id"));//接收者标识
			}
			if (jsonParams.has("tribe_id")) {
				// This is checked after session_id, so a tribe_id replaces cvsId with a value
				// prefixed by tribe.
				msg.extra.put("cvsId", "tribe" + jsonParams.getString("tribe_id"));//群会话标识
			}
			if (jsonParams.has("action")) {
				msg.action = jsonParams.getString("action"); //动作
			}
			if (jsonParams.has("icon")) {
				msg.iconUrl = jsonParams.getString("icon"); //图标
			}
			if (jsonParams.has("notifyTime")) {
				msg.notifyTime = jsonParams.getLong("notifyTime"); //显示时间
			}
			
			// When the payload leaves them out, vibration and ring default to on; any nonzero
			// value counts as on.
			if (jsonParams.has("needVibrate")) {
				msg.needVibrate = jsonParams.getInt("needVibrate") == 0 ? false : true; //是否需要震动 0表示无需，1表示需要
			}else{
				msg.needVibrate = true;
			}
			if (jsonParams.has("tong")) {
				msg.needRing = jsonParams.getInt("tong") == 0 ? false : true; //是否需要声音 0表示无需，1表示需要
			}else{
				msg.needRing = true;
			}

			// 设置一些值，图标id等
			msg.smallIconId = appInfos.get(appId + "_SIcon") == null ? 0 : (Integer) appInfos.get(appId + "_SIcon");
            // The ticker icon reuses the _SIcon entry; no separate key is read for it.
            msg.ticketIconId = appInfos.get(appId + "_SIcon") == null ? 0 : (Integer) appInfos.get(appId + "_SIcon");
            // An empty title leaves notifyId at 0, and it then becomes the small icon id.
            if (msg.notifyId == 0) {
				msg.notifyId = msg.smallIconId;
			}

			msg.largeIconId = appInfos.get(appId + "_LIcon") == null ? 0 : (Integer) appInfos.get(appId + "_LIcon");
			msg.soundId = appInfos.get(appId + "_Sound") == null ? 0 : (Integer) appInfos.get(appId + "_Sound");
			msg.soundUriStr = appInfos.get(appId + "_SPath") == null ? "" : (String) appInfos.get(appId + "_SPath");
			if(!TextUtils.isEmpty(msg.soundUriStr)) msg.soundId = 0; //有自定义声音路径，soundId就无效了
			// 开关是否需要声音和震动的标志位
			msg.needRing = appInfos.get(appId + "_NeedSound") == null ? msg.needRing : (Boolean) appInfos.get(appId
					+ "_NeedSound");
			// Stored _NeedSound and _NeedVibrate settings, when present, replace the payload
			// values entirely.
			msg.needVibrate = appInfos.get(appId + "_NeedVibrate") == null ? msg.needVibrate : (Boolean) appInfos.get(appId
					+ "_NeedVibrate");
			// Quiet hours can only clear the ring and vibrate flags, never set them.
			boolean isAtQuietTime = isQuietHours(appId, appInfos);
			msg.needRing = !isAtQuietTime && msg.needRing;
			msg.needVibrate = !isAtQuietTime && msg.needVibrate;
			// 是否显示角标
			msg.needBadger = pushSetting.get(appId) == null ? true : pushSetting.get(appId);
		} catch (JSONException e) {
			msg = null;
		}
		return msg;
	}

	/**
	 * Compares the current local hour and minute with the app's start and end times, with both
	 * ends inclusive; a start equal to the end means quiet all day.
	 */
	private static boolean isQuietHours(String appId, HashMap<String, Object> appInfos) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTime(new Date(System.currentTimeMillis()));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		int startHour = appInfos.get(appId + "_StartHour") == null ? -1 : (Integer) appInfos.get(appId + "_StartHour");
		int startMinute = appInfos.get(appId + "_StartMin") == null ? -1 : (Integer) appInfos.get(appId + "_StartMin");
		int endHour = appInfos.get(appId + "_EndHour") == null ? -1 : (Integer) appInfos.get(appId + "_EndHour");
		int endMinute = appInfos.get(appId + "_EndMin") == null ? -1 : (Integer) appInfos.get(appId + "_EndMin");
		// If any of the four settings is missing or negative, the whole window falls back to the
		// default.
		if (startHour < 0 || startMinute < 0 || endHour < 0 || endMinute < 0) {
			// default
			startHour = 23;
			startMinute = 0;
			endHour = 8;
			endMinute = 0;
		}
		//同一时间
		if (startMinute == endMinute && startHour == endHour) {
			return true;
		}
		//同一天内的时间段
		if (startHour < endHour || (startHour == endHour && startMinute < endMinute)) {
			// Same-day window: for 13:00 to 14:30, the time 14:30 is quiet and 14:31 is not.
			if (startHour < hour || (startHour == hour && startMinute <= minute)) {
				if (endHour > hour || (endHour == hour && endMinute >= minute)) {
					return true;
				}
			}
			return false;
		}
		// 跨天的时间段
		if (hour > startHour || (hour == startHour && minute >= startMinute)
				|| hour < endHour || (hour == endHour && minute <= endMinute)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 分发消息
	 */
	public static boolean dispatchPushMessage(Context context, JSONObject jsonObj, String notifyAppName, String appId, HashMap<String, Object> appInfos,
			HashMap<String, Boolean> pushSetting, HashMap<String, String> msgTicketMap) {
		try {
			JSONObject jsonExtraData = jsonObj.getJSONObject("extradata");
			// Any other cmdid, a params string that does not parse, or a missing extradata returns
			// false without dispatching.
			switch (jsonExtraData.getInt("cmdid")) {
			case 1: {
				PushMessage msg = PushMessageParser.parsePushMessage(jsonExtraData.getString("params"), appId, appInfos, pushSetting);
				if (null != msg) {
					msg.appId = notifyAppName;
					msg.title = TextUtils.isEmpty(msg.title)?msgTicketMap.get(appId + "_AppName"):msg.title; //用服务器传来的title，没有则取AppName
					PushDispatcher.getInstance(context).dispatch(msg);
					return true;
				}
				break;
			}
			default:
				break;
			}
		} catch (JSONException e) {
			Logger.logErrorThrowable("XPushMsgManager", e);
		}
		return false;
	}

	/**
	 * 上报推送消息到达
	 */
	public static void reportArrival(String data, String appId, long msgId) {
		// The arrival is counted before parsing, so it is recorded even when data is not valid
		// JSON.
		MsgStatisticManager.getInstance().onNativeMsgReceived(appId, msgId);
		try {
			JSONObject jsonObj = new JSONObject(data);
			final int arrivalInterval = (int)(ServerTime.getServerTimeSeconds() - TimeUtils.getMsgTimeFromMsgId(msgId));
			// Both labels come from the same difference in seconds, and the second is in whole
			// minutes; a delay of 150 seconds gives 2_150.
			final int intervalPoint = (int)((ServerTime.getServerTimeSeconds() - TimeUtils.getMsgTimeFromMsgId(msgId))/60);
			// A payload of type 0 also gets a P2PMsg counter; ArrivalCount is committed for every
			// payload that parses this far.
			if (jsonObj.has("extradata")) {
				JSONObject extradata = jsonObj.getJSONObject("extradata");
				if (extradata.has("params")) {
					JSONObject params = extradata.getJSONObject("params");
					if (params.has("type")) {
						switch (params.getInt("type")) {
							case 0://P2PMsg
								AppMonitorWrapper.counterCommit("XPush_Arrival", "P2PMsg", intervalPoint+"_"+arrivalInterval, 1.0);
								break;
							default:
								break;
						}
					}
				}
			}
			AppMonitorWrapper.counterCommit("XPush_Arrival", "ArrivalCount", intervalPoint+"_"+arrivalInterval, 1.0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lighter parser for an already parsed object: it sets no notify id, conversation extras, app
	 * settings or quiet hours, and ring and vibrate keep the PushMessage defaults when absent.
	 */
	public static PushMessage parsePushMessageFromJson(JSONObject jsonParams) {
		PushMessage msg = null;
		try {
			msg = new PushMessage();
			msg.content = jsonParams.getString("content");
			if (jsonParams.has("title")) {
				msg.title = jsonParams.getString("title");
			}
			if (jsonParams.has("action")) {
				msg.action = jsonParams.getString("action"); //动作
			}
			if (jsonParams.has("icon")) {
				msg.iconUrl = jsonParams.getString("icon"); //图标
			}
			if (jsonParams.has("notifyTime")) {
				msg.notifyTime = jsonParams.getLong("notifyTime"); //显示时间
			}
			if (jsonParams.has("needVibrate")) {
				msg.needVibrate = jsonParams.getInt("needVibrate") == 0 ? false : true; //是否需要震动 0表示无需，1表示需要
			}
			if (jsonParams.has("tong")) {
				msg.needRing = jsonParams.getInt("tong") == 0 ? false : true; //是否需要声音 0表示无需，1表示需要
			}
		} catch (JSONException e) {
			msg = null;
		}
		return msg;
	}
}

/*
 * Decodes push payloads and routes them: a type-0 message whose inner data names an app key other
 * than "1" is forwarded to TcmsPushManager, while an uploadLog command triggers a background log
 * dump and upload at most once per five seconds. onPushData parses the outer JSON and passes the
 * inner data string to parsePushMessage, and lastUploadTime carries the throttle state between
 * calls.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.util.SysUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClientManager {

	private static PushClientManager instance = new PushClientManager();

	private Context context;

	private long lastUploadTime;

	public static PushClientManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void onPushData(long msgId, String appKey, String data, String sign, boolean isOnline) {
		JSONObject jsonObject = null;

		int type = -1;
		String innerData = null;
		try {
			jsonObject = new JSONObject(data);
			// A missing type throws here, so the payload is logged and dropped.
			type = jsonObject.getInt("type");
			if (jsonObject.has("data")) {
				innerData = jsonObject.getString("data");
			}
		} catch (JSONException e) {
			Logger.logErrorThrowable("DefaultClientManager", e);
			return;
		}

		if (!TextUtils.isEmpty(innerData) && type == 0) {
			PushMessage2 pm = parsePushMessage(innerData);
			if (pm != null) {
				// An empty app key or "1" falls through to the local uploadLog check instead of
				// being forwarded.
				if (!TextUtils.isEmpty(pm.appkey) && !"1".equals(pm.appkey)) {
					TcmsPushManager.getInstance().dispatchPushData(msgId, pm.appkey, pm.function,
					                sign, isOnline);
				} else if ("uploadLog".equals(pm.function)) {
					long curtime = System.currentTimeMillis();
					// E.g. with the last upload at 10000 ms, a call at 15000 is skipped and one at
					// 15001 runs; the mark moves even when no client id exists.
					if (curtime - lastUploadTime > 5 * 1000) {// 5 seconds
						lastUploadTime = curtime;
						if (!TextUtils.isEmpty(TcmsPushManager.getInstance().xpushClientId)) {
							LogHelper.asyncRun(new Runnable() {
								@Override
								public void run() {
									SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss",
									                Locale.getDefault());
									String time = formatter.format(new Date());

									LogUpload.writeFileOfDumpAndLog(SysUtil.getLogPath() + "log_" + time + ".txt");
									LogUpload.checkUploadFile(
									                TcmsPushManager.getInstance().xpushClientId);
								}
							});
						}
					}
				}
			}
		}

	}

	/**
	 * Returns null when "v" is absent or parsing fails. p1, p2 and p3 all write extra, so the last
	 * one present wins: with p1 and p3 set, extra holds p3.
	 */
	public PushMessage2 parsePushMessage(String jsonData) {
		PushMessage2 pm = new PushMessage2();
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			if (jsonObj.has("v")) {
				if (jsonObj.has("appkey")) {
					pm.appkey = jsonObj.getString("appkey");
				}
				if (jsonObj.has("f")) {
					pm.function = jsonObj.getString("f");
				}
				if (jsonObj.has("p1")) {
					pm.extra = jsonObj.getString("p1");
				}
				if (jsonObj.has("p2")) {
					pm.extra = jsonObj.getString("p2");
				}
				if (jsonObj.has("p3")) {
					pm.extra = jsonObj.getString("p3");
				}
			} else {
				pm = null;
			}
			return pm;
		} catch (JSONException e) {
			Logger.logErrorThrowable("DefaultClientManager", e);
		}
		return null;
	}
}

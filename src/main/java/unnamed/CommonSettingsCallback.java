/*
 * Parses the common section of a reply and saves each listed setting as a per-account preference.
 * It also builds a CommonSettingsModel from the same section, caches it and hands it to the
 * wrapped callback. A null key list falls back to the five standard keys. msgRemindNoDisturb is
 * the only key kept as a string; the rest are stored as ints.
 */
package unnamed;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSettingsCallback extends JsonResultCallback {
	private Account account;
	private List<String> keys;
	public CommonSettingsCallback(Account account, List<String> keys,IWxCallback callback) {
		super(callback);
		this.account = account;
		this.keys = keys;
		if (this.keys == null) {
			this.keys = new ArrayList<String>();
			this.keys.add("receiveWwPcOL");
			this.keys.add("keepOnline");
			this.keys.add("pushWwPcOL");
			this.keys.add("nonPushAtNight");
			this.keys.add("msgRemindNoDisturb");
		}
	
	}

	public void parseResult(String jsonResultStr) {
		try {
			JSONObject o = new JSONObject(jsonResultStr);
			// getJSONObject throws when common is absent, so that case reaches the catch below,
			// which reports the same message as the null check.
			JSONObject commonSettings = o.getJSONObject("common");
			if (commonSettings == null) {
				if(callback != null){
					callback.onError(0, "没查到普通设置项信息!");	
				}
				return;
			}
			if (keys != null) {
				for (String key : keys) {
					// Absent keys are skipped here, so one missing key does not stop the others
					// from being stored.
					if (commonSettings.has(key)) {
						if(!key.equals("msgRemindNoDisturb")){
							int value = Integer.parseInt(commonSettings
									.getString(key));
							IMPrefsTools.setIntPrefs((IMChannel.getApplication()), account
									.getLid() + key, value);
						}else{
							String value = commonSettings
									.getString(key);
							IMPrefsTools.setStringPrefs((IMChannel.getApplication()), account
									.getLid() + key, (value));
						}
					}
				}
			}
			// The model is cached under the account's lid, which is both the map key and the cache
			// selector.
			CommonSettingsModel model = buildCommonSettings(commonSettings);
       		AccountCacheManager.getInstance(account.getLid()).getCommonSettings().put(account.getLid(), model);
			if(callback != null){
				callback.onSuccess(model);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			if(callback != null){
				callback.onError(0, "没查到普通设置项信息!");
			}
		}
	}

	/**
	 * Fields missing from the section keep 0 or "0000". msgRemindNoDisturb is read as text and
	 * parsed again, so it works whether the server sends a nested object or a JSON string. A
	 * JSONException stops reading, but the method still returns a model holding the values found
	 * before it.
	 */
	private CommonSettingsModel buildCommonSettings(JSONObject commonSettings) {
		int receiveWwPcOL = 0;
		int keepOnline = 0;
		int pushWwPcOL = 0;
		int nonPushAtNight = 0;
		int type = 0;
		String start = "0000";
		String end = "0000";
		try{
			if(commonSettings.has("receiveWwPcOL")) {
				receiveWwPcOL = commonSettings.getInt("receiveWwPcOL");	
			}
			if(commonSettings.has("keepOnline")) {
				keepOnline = commonSettings.getInt("keepOnline");	
			}
			if(commonSettings.has("pushWwPcOL")) {
				pushWwPcOL = commonSettings.getInt("pushWwPcOL");	
			}
			if(commonSettings.has("nonPushAtNight")) {
				nonPushAtNight = commonSettings.getInt("nonPushAtNight");	
			}
			
			if(commonSettings.has("msgRemindNoDisturb")) {
				JSONObject msgRemindNoDisturb = new JSONObject(commonSettings.getString("msgRemindNoDisturb"));
				if(msgRemindNoDisturb.has("type")) {
					type = msgRemindNoDisturb.getInt("type");
				}
				if(msgRemindNoDisturb.has("start")) {
					start = msgRemindNoDisturb.getString("start");
				}
				if(msgRemindNoDisturb.has("end")) {
					end = msgRemindNoDisturb.getString("end");
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new CommonSettingsModel(receiveWwPcOL, keepOnline, pushWwPcOL, nonPushAtNight, type, start, end);
	}

	@Override
	public void success(String result) {
		parseResult(result);
	}

	
}

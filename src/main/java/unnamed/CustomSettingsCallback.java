/*
 * Copies the extra section of a reply into per-account string preferences and into the
 * extra-settings cache. It then records which keys were found, so later fetches know which keys to
 * read.
 */
package unnamed;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.IMPrefsTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomSettingsCallback extends JsonResultCallback {
	List<String> keys;
	private Account Account;
	
	public CustomSettingsCallback(Account account, List<String> keys, IWxCallback callback) {
		super(callback);
		this.keys = keys;
		this.Account = account;
		// With no keys given, falls back to the set saved by a previous parse; both may be null,
		// which parseResult handles.
		if(this.keys == null){
			Set<String> keyset = IMPrefsTools.getStringSetValue((IMChannel.getApplication()), account.getLid() + "customSettingsKeySet");
			if(keyset != null){
				this.keys = new ArrayList<String>(keyset);
			}
		}
	}
	
	

	@Override
	public void success(String result) {
		parseResult(result);
	}

	public void parseResult(String jsonResultStr) {
		try {
			JSONObject o = new JSONObject(jsonResultStr);
			// A reply without extra sends nothing to the wrapped callback.
			if (o.has("extra")) {
				JSONObject customSettings = o.getJSONObject("extra");
				// When no key list is known, every key in extra is taken.
				if(keys == null){
					keys = new ArrayList<String>();
					Iterator<String> it = customSettings.keys();
					while(it.hasNext()){
						String key = it.next();
						keys.add(key);
					}
				}
				if(keys != null){
					String value;
					Map<String, String> customSettingsMap = new HashMap<String, String>(keys.size());
					for (String key:keys) {
						if (customSettings.has(key)) {	
							value = customSettings.getString(key);
							IMPrefsTools.setStringPrefs((IMChannel.getApplication()), Account
									.getLid() + key, (value));
							customSettingsMap.put(key, value);
						}
					}
					// The saved set is replaced by only the keys present in this reply, so a key
					// the server omits drops out of later fetches that rely on the saved set.
					Set<String> keysSet = customSettingsMap.keySet();
					IMPrefsTools.setStringSetValue((IMChannel.getApplication()),Account.getLid()+"customSettingsKeySet", keysSet);
					AccountCacheManager.getInstance(Account.getLid()).getExtraSettings().putAll(customSettingsMap);
        			if (callback != null) {
						callback.onSuccess(customSettingsMap);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(0, e.getMessage());
			}
		}
		
	}

}

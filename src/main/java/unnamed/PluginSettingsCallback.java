/*
 * Parses the plugin section into NodeHolder entries, each wrapping a Counter. Every entry is
 * cached in the group settings by id, and the same entries are returned in a map through the
 * wrapped callback.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginSettingsCallback extends JsonResultCallback {
	private Account account;

	public PluginSettingsCallback(Account account, IWxCallback callback) {
		super(callback);
		this.account = account;
	}

	public void parseResult(String jsonResultStr) {

		try {
			HashMap<Long,NodeHolder> ret = new HashMap<Long,NodeHolder>();

			JSONObject json = new JSONObject(jsonResultStr);
			if (json.has("plugin")) {

				JSONArray plugin = json.optJSONArray("plugin");

				for(int i=0; i < plugin.length(); i++){
					JSONObject element = plugin.optJSONObject(i);
					long id = element.optInt("id");
					// push defaults to 1. A missing items object throws, and the catch reports it
					// as an error after the earlier entries were already cached.
					int push = element.optJSONObject("items").optInt("push", 1);

					Counter counter = new Counter();
					counter.setCount(push);
					NodeHolder node = new NodeHolder();
					node.setId(id);
					node.setNode(counter);

					// With duplicate ids, the last entry wins in both the map and the cache.
					ret.put(id, node);
					AccountCacheManager.getInstance(account.getLid()).getGroupSettings().put(id, node);
				}
			}
			// Called even when plugin is absent, with an empty map.
			if(callback != null){
				callback.onSuccess(ret);
			}
		} catch (Exception e) {
			WxLog.w("PluginQueryCallback", "parseResult: ", e);
			if(callback != null){
				callback.onError(0, e.toString());
			}
		}
	}

	@Override
	public void success(String result) {
		parseResult(result);
		
	}

}

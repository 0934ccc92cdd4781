/*
 * Parses a shop's self-help menu and chat background from server JSON. Each constructor stores
 * shopId before parsing, so parseMenuJson can stamp every item with it as owner. setChatBgJson,
 * also called by the four-argument constructor, turns the background JSON into an ImageCacheKey
 * and may rewrite chatBgJson with an added timestamp.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfHelpMenu {
	private String menuJson;
	private ArrayList<SelfHelpMenuItem> menuItems;
	private long lastUpdateTime;
	private String shopId;
	private long intervalTime;
	private String chatBgJson;
	private ImageCacheKey background;

	public SelfHelpMenu() {

	}

	public SelfHelpMenu(String shopId, String menuJson) {
		this.shopId = shopId;
		this.menuJson = menuJson;
		parseMenuJson(menuJson);
	}

	public SelfHelpMenu(String shopId, String menuJson, long lastUpdateTime) {
		this.shopId = shopId;
		this.menuJson = menuJson;
		this.lastUpdateTime = lastUpdateTime;
		parseMenuJson(menuJson);
	}

	public SelfHelpMenu(String shopId, String menuJson, String chatBgJson,
			long lastUpdateTime) {
		this.shopId = shopId;
		this.menuJson = menuJson;
		this.lastUpdateTime = lastUpdateTime;
		this.chatBgJson = chatBgJson;
		setChatBgJson(chatBgJson);
		parseMenuJson(menuJson);
	}

	/**
	 * Takes only the shop id and menu JSON from the record.
	 */
	public SelfHelpMenu(SelfHelpMenuRecord record) {
		shopId = record.getShopId();
		menuJson = record.getSelfMenuJson();
		parseMenuJson(record.getSelfMenuJson());
	}

	private void parseMenuJson(String json) {

		if (TextUtils.isEmpty(json)) {
			return;
		}

		// default intervalTime
		intervalTime = 300000;
		JSONObject object;
		try {
			// Text starting with '[' is read as a bare item array. Anything else must parse as an
			// object.
			object = json.trim().startsWith("[") ? null : new JSONObject(json);

			if (object != null && object.has("intervalTime")) {
				intervalTime = object.getLong("intervalTime");
				intervalTime = intervalTime * 1000;
				// Positive values below the floor are raised: 60 becomes 60000, then 300000. Zero
				// and negatives pass through, so -5 becomes -5000.
				if (intervalTime > 0 && intervalTime < 300000) {
					intervalTime = 300000;
				}
			}

			JSONArray subMenu = null;
			// If reading module fails, the fallback below reparses the whole text as an array. For
			// object text that throws JSONException, which the outer catch logs.
			try {
				if (object == null) {
					subMenu = new JSONArray(json);
				} else if (object.has("module")) {
					JSONObject module = object.getJSONObject("module");
					if (module.has("subMenu")) {
						subMenu = module.getJSONArray("subMenu");
					}
				} else if (menuItems != null) {
					// Here an object without module clears the old items and returns. If menuItems
					// was still null, control instead falls through and gets an empty list.
					menuItems.clear();
					return;
				}
			} catch (Exception e) {
				// 按对象读取失败时按数组解析
				subMenu = new JSONArray(json);
			}
			if (menuItems == null) {
				menuItems = new ArrayList<SelfHelpMenuItem>();
			} else {
				menuItems.clear();
			}
			if (subMenu != null) {
				SelfHelpMenuItem menuItem;
				JSONObject obj;
				for (int i = 0; i < subMenu.length(); i++) {
					obj = subMenu.getJSONObject(i);
					menuItem = new SelfHelpMenuItem();
					if (obj.has("id")) {
						menuItem.setId(obj.getString("id"));
					}
					if (obj.has("title")) {
						menuItem.setTitle(obj.getString("title"));
					}
					if (obj.has("action")) {
						menuItem.setAction(obj.getString("action"));
					}
					if (obj.has("type")) {
						menuItem.setType(obj.getString("type"));
					}
					if (obj.has("icon")) {
						menuItem.setIconUrl(obj.getString("icon"));
					}
					menuItem.setOwner(shopId);
					// Items without a title or an action are dropped, so menuItems may hold fewer
					// entries than subMenu.
					if (!TextUtils.isEmpty(menuItem.getTitle())
							&& !TextUtils.isEmpty(menuItem.getAction())) {
						menuItems.add(menuItem);
					}

				}
			}

		} catch (JSONException e) {
			WxLog.w("SelfHelpMenu", "parseJsonToMenu: " + e.toString());
		}

		return;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setChatBgJson(String chatBgJson) {
		this.chatBgJson = chatBgJson;
		background = parseBackground(chatBgJson);
	}

	private ImageCacheKey parseBackground(String json) {

		// Returns null for empty input. Otherwise a key is always returned, even when parsing
		// fails midway and leaves it partly filled.
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		ImageCacheKey key = null;
		key = new ImageCacheKey();
		long kvIntervalTime = ServerConfig.getInstance()
				.getMinIntervalTime();
		JSONObject object = null;
		try {
			object = new JSONObject(json);
			// Without this field, ServerConfig's minimum is used. With it, the value times 1000 is
			// kept, but never below that minimum.
			if (object.has("intervalTime")) {

				kvIntervalTime = object.getLong("intervalTime");
				kvIntervalTime = kvIntervalTime * 1000;
				if (kvIntervalTime < ServerConfig.getInstance()
						.getMinIntervalTime()) {
					kvIntervalTime = ServerConfig.getInstance()
							.getMinIntervalTime();
				}
			}

			if (object.has("appLastUpdateTime")) {
				key.setLastUpdateTime(object.getLong("appLastUpdateTime"));
			} else {
				// Stamps the JSON with server time, so the chatBgJson rewritten below carries the
				// same time as the key.
				object.put("appLastUpdateTime", ServerConfig.getInstance()
						.getServerTime());
				key.setLastUpdateTime(ServerConfig.getInstance()
						.getServerTime());
			}
			chatBgJson = object.toString();
			key.setIntervalTime(kvIntervalTime);

			int wid = IMClient.getResources().getDisplayMetrics().widthPixels;
			if (object.has("module")) {
				JSONObject module = object.getJSONObject("module");
				if (module.has("backgroundImages")) {
					JSONObject images = module
							.getJSONObject("backgroundImages");
					// Chooses the image by screen width in pixels: up to 480 uses img480_560, up
					// to 750 uses img750_1040, and anything wider uses img1080_1330. For example,
					// a width of 720 selects img750_1040.
					if (wid <= 480) {
						WxLog.v("SelfHelpMenu", "setImageUrl 480*560");
						key.setImageUrl(images.getString("img480_560"));
					} else if (wid <= 750) {
						WxLog.v("SelfHelpMenu", "setImageUrl 750*1040");
						key.setImageUrl(images.getString("img750_1040"));
					} else {
						WxLog.v("SelfHelpMenu", "setImageUrl 1080*1330");
						key.setImageUrl(images.getString("img1080_1330"));
					}
				}
			}
		} catch (Exception e) {
			WxLog.e("SelfHelpMenu",
					"parseBgImages failed!" + e.getMessage());
		}

		return key;
	}
}

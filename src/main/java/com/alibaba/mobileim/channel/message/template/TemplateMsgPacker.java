/*
 * Converts between one template message and the nested header/template JSON. packData rebuilds the
 * nested objects and parses the tmp, degreeType and action text back into JSON. unpackData walks
 * the tree, stores sub-objects as text and copies a few data keys into their own fields.
 * toNotifyPlugin needs no message and builds a notice from the raw JSON's header alone.
 */
package com.alibaba.mobileim.channel.message.template;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a template message to its JSON and back:
 * {"header":{title, summary, icon, groupid, groupType, degrade:{alternative, strategy},
 * expiretime, action:[...], usertrackArgs}, "template":{id, data:{layout, bgl, bgr, bgc, wd, ...},
 * userData}}. tmp keeps the whole "data" object as text; action is kept as {"action":[...]}.
 */
public class TemplateMsgPacker implements JsonPacker {

	/**
	 * unpackData uses this without a null check, so it must be set before unpacking.
	 */
	private ITemplatePackerMsg mTemplateMsg;

	public TemplateMsgPacker(ITemplatePackerMsg templateMsg) {
		mTemplateMsg = templateMsg;
	}

	/** Returns null when the message is null or the JSON cannot be built. */
	@Override
	public String packData() {
		if (mTemplateMsg == null) {
			return null;
		}
		try {
			JSONObject header = new JSONObject();
			header.put("title", mTemplateMsg.getTitle());
			header.put("summary", mTemplateMsg.getSummary());
			header.put("icon", mTemplateMsg.getIcon());
			header.put("groupid", mTemplateMsg.getGroupid());
			header.put("groupType", mTemplateMsg.getGroupType());
			header.put("expiretime", mTemplateMsg.getExpiretime());
			header.put("usertrackArgs", mTemplateMsg.getUsertrackArgs());
			JSONObject degrade = new JSONObject();
			degrade.put("alternative", mTemplateMsg.getDegreeText());
			if (!TextUtils.isEmpty(mTemplateMsg.getDegreeType())) {
				// degreeType must be JSON object text; if it is not, the constructor throws and
				// packData returns null instead of leaving out the strategy.
				degrade.put("strategy", new JSONObject(mTemplateMsg.getDegreeType()));
			}
			header.put("degrade", degrade);
			if (!TextUtils.isEmpty(mTemplateMsg.getAction())) {
				// Unwraps the stored {"action":[...]} so the header gets the bare array. Text
				// without an action array makes getJSONArray throw, and packData then returns
				// null.
				header.put("action", new JSONObject(mTemplateMsg.getAction()).getJSONArray("action"));
			}
			JSONObject template = new JSONObject();
			template.put("id", mTemplateMsg.getTmpid());
			if (!TextUtils.isEmpty(mTemplateMsg.getTmp())) {
				// layout, bgl, bgr, bgc and wd are not written separately but travel inside this
				// data object, so a message whose tmp is empty loses them on packing.
				template.put("data", new JSONObject(mTemplateMsg.getTmp()));
			}
			template.put("userData", mTemplateMsg.getData());
			JSONObject json = new JSONObject();
			json.put("header", header);
			json.put("template", template);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns 0 on success; 1 for empty or malformed JSON or a template without "id", and then the
	 * message is left unchanged.
	 */
	@Override
	public int unpackData(String json) {
		if (TextUtils.isEmpty(json)) {
			return 1;
		}
		try {
			JSONObject jobj = new JSONObject(json);
			JSONObject template = jobj.optJSONObject("template");
			if (template == null || !template.has("id")) {
				return 1;
			}
			// Every call that can throw comes before the first setter, so any failure returns 1
			// and leaves the message untouched. Here getInt fails for an id that is not numeric.
			int tmpid = template.getInt("id");
			JSONObject data = template.optJSONObject("data");
			JSONObject header = jobj.optJSONObject("header");
			String action = null;
			if (header != null) {
				JSONArray actions = header.optJSONArray("action");
				if (actions != null) {
					// Wraps the array in an object so it can be stored as one text field; for
					// example, [{"t":1}] becomes {"action":[{"t":1}]}.
					action = "{\"action\":" + actions.toString() + "}";
				}
			}
			mTemplateMsg.setTmpid(tmpid);
			// has() keeps an absent key as null, where optString alone would give "".
			mTemplateMsg.setData(template.has("userData") ? template.optString("userData") : null);
			// With no data object, tmp, layout, the backgrounds and wd keep their previous values
			// instead of being cleared.
			if (data != null) {
				mTemplateMsg.setTmp(data.toString());
				mTemplateMsg.setLayout(data.has("layout") ? data.optString("layout") : null);
				mTemplateMsg.setBgLeft(data.has("bgl") ? data.optString("bgl") : null);
				mTemplateMsg.setBgRight(data.has("bgr") ? data.optString("bgr") : null);
				mTemplateMsg.setBgCenter(data.has("bgc") ? data.optString("bgc") : null);
				mTemplateMsg.setWd(data.optDouble("wd", 0));
			}
			// Without a header, every header field, action included, keeps its previous value.
			if (header != null) {
				mTemplateMsg.setTitle(header.optString("title"));
				mTemplateMsg.setSummary(header.optString("summary"));
				mTemplateMsg.setIcon(header.optString("icon"));
				mTemplateMsg.setGroupid(header.optString("groupid"));
				// Missing numbers read as 0, and missing strings as "".
				mTemplateMsg.setGroupType(header.optInt("groupType"));
				mTemplateMsg.setExpiretime(header.optInt("expiretime"));
				mTemplateMsg.setUsertrackArgs(header.has("usertrackArgs") ? header.optString("usertrackArgs") : null);
				mTemplateMsg.setAction(action);
				JSONObject degrade = header.optJSONObject("degrade");
				if (degrade != null) {
					mTemplateMsg.setDegreeText(degrade.optString("alternative"));
					JSONObject strategy = degrade.optJSONObject("strategy");
					// Stored as text so packData can parse it back; null when degrade has no
					// strategy object.
					mTemplateMsg.setDegreeType(strategy != null ? strategy.toString() : null);
				}
			}
			return 0;
		} catch (JSONException e) {
			return 1;
		}
	}

	/**
	 * Builds the plugin notice for an enterprise template pushed offline: title from the header,
	 * plugin type from its groupType (3 operation, 4 plugin), the whole JSON as content and msgId
	 * as the item id. Returns null for text that is not a JSON object with a header.
	 */
	public static NotifyPlugin toNotifyPlugin(String json, long msgId) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject header = new JSONObject(json).optJSONObject("header");
			if (header == null) {
				return null;
			}
			// For {"header":{"title":"T","groupType":4}} this gives title T and plugin type 4,
			// while a header without groupType gives type 0.
			NotifyPlugin plugin = new NotifyPlugin();
			plugin.setTitle(header.optString("title"));
			plugin.setPluginType(header.optInt("groupType"));
			plugin.setContent(json);
			plugin.setItemid(msgId);
			return plugin;
		} catch (JSONException e) {
			return null;
		}
	}
}

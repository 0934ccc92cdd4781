/*
 * Converts subscription JSON into NotifyPlugin objects and maps server sub-message ids into a
 * separate local id range.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription (sub-template) messages pushed offline as JSON; they are shown as plugin notices.
 */
public class SubscribeMsg {

	/**
	 * Plugin ids the client gives subscriptions start here, so they never meet the server's own
	 * plugin ids.
	 */
	public static final int LOCAL_SUBMSG_ID_BASE = 100000;

	/**
	 * The notice for one subscription message: its "title" and the whole JSON as content. Never
	 * null; text that is not JSON gives a notice with an empty title.
	 */
	public static NotifyPlugin toNotifyPlugin(String json) {
		NotifyPlugin plugin = new NotifyPlugin();
		// Set before parsing, so the content survives even when the text is not valid JSON.
		plugin.setContent(json);
		try {
			// optString returns an empty string when the key is absent, so the title is never null
			// on this path either.
			plugin.setTitle(new JSONObject(json).optString("title"));
		} catch (JSONException e) {
			plugin.setTitle("");
		}
		return plugin;
	}

	/** Local plugin id of the server's sub-message id. */
	public static int getLocalSubmsgId(int submsgId) {
		// Sub-message id 5 gives local id 100005.
		return LOCAL_SUBMSG_ID_BASE + submsgId;
	}
}

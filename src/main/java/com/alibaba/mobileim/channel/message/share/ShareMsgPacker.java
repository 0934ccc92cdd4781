/*
 * Converts between one share message and a flat JSON object. packData writes every getter into a
 * new object, subType and from included. unpackData parses the text, requires subType, and writes
 * each field through the setters. Both directions act on the single message passed to the
 * constructor.
 */
package com.alibaba.mobileim.channel.message.share;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a share message to its JSON and back. Keys: subType, text, link, items, title, image,
 * snsId, feedId, from, imgHeight, imgWidth, originalType; only subType is required when reading.
 */
public class ShareMsgPacker implements JsonPacker {

	public static final String SUBTYPE = "subType";
	public static final String TEXT = "text";
	public static final String LINK = "link";
	public static final String ITEMS = "items";
	public static final String TITLE = "title";
	public static final String IMAGE = "image";
	public static final String SNS_ID = "snsId";
	public static final String FEED_ID = "feedId";
	public static final String FROM = "from";
	public static final String IMG_HEIGHT = "imgHeight";
	public static final String IMG_WIDTH = "imgWidth";
	public static final String ORIGINAL_TYPE = "originalType";

	/**
	 * unpackData uses this without a null check, so it must be set before unpacking.
	 */
	private ISharePackerMsg mShareMsg;

	public ShareMsgPacker(ISharePackerMsg shareMsg) {
		mShareMsg = shareMsg;
	}

	/** Returns null when the message is null or the JSON cannot be built. */
	@Override
	public String packData() {
		if (mShareMsg == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put(SUBTYPE, mShareMsg.getShareMsgSubtype());
			// JSONObject.put drops a null text, link, items, title, image or from, so that key is
			// simply absent from the output.
			obj.put(TEXT, mShareMsg.getText());
			obj.put(LINK, mShareMsg.getLink());
			obj.put(ITEMS, mShareMsg.getShareMsgItems());
			obj.put(TITLE, mShareMsg.getTitle());
			obj.put(IMAGE, mShareMsg.getImage());
			obj.put(SNS_ID, mShareMsg.getSnsId());
			obj.put(FEED_ID, mShareMsg.getFeedId());
			obj.put(FROM, mShareMsg.getFrom());
			obj.put(IMG_HEIGHT, mShareMsg.getImgHeight());
			obj.put(IMG_WIDTH, mShareMsg.getImgWidth());
			obj.put(ORIGINAL_TYPE, mShareMsg.getOriginalType());
			return obj.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Returns 0 on success, 1 for empty or malformed JSON or a missing subType (message unchanged). */
	@Override
	public int unpackData(String json) {
		if (TextUtils.isEmpty(json)) {
			return 1;
		}
		try {
			JSONObject obj = new JSONObject(json);
			if (!obj.has(SUBTYPE)) {
				return 1;
			}
			// getInt throws for a value that is not a number or numeric string. The catch turns
			// that into 1 before any setter runs, so the message stays unchanged.
			int subtype = obj.getInt(SUBTYPE);
			mShareMsg.setShareMsgSubtype(subtype);
			// Missing string keys become "" and missing numbers become 0. For example,
			// {"subType":9,"text":"hi"} gives text "hi", link "", snsId 0 and imgWidth 0.
			mShareMsg.setText(obj.optString(TEXT));
			mShareMsg.setLink(obj.optString(LINK));
			mShareMsg.setShareMsgItems(obj.optString(ITEMS));
			mShareMsg.setTitle(obj.optString(TITLE));
			mShareMsg.setImage(obj.optString(IMAGE));
			mShareMsg.setSnsId(obj.optLong(SNS_ID));
			mShareMsg.setFeedId(obj.optLong(FEED_ID));
			// from is set only when the key is present, so a message without it keeps whatever
			// from value it already had.
			if (obj.has(FROM)) {
				mShareMsg.setFrom(obj.optString(FROM));
			}
			mShareMsg.setImgHeight(obj.optInt(IMG_HEIGHT));
			mShareMsg.setImgWidth(obj.optInt(IMG_WIDTH));
			mShareMsg.setOriginalType(obj.optInt(ORIGINAL_TYPE));
			return 0;
		} catch (JSONException e) {
			return 1;
		}
	}
}

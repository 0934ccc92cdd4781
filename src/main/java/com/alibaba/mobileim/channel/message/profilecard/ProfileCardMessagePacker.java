/*
 * Converts between one profile card message and a flat JSON object. packData reads the five
 * getters into a new object, and unpackData parses the text and writes the five setters. The
 * single message given at construction is the one both directions act on.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a profile card message to its JSON and back. Keys: userId (required when reading),
 * showName, avatar, signature, profileType.
 */
public class ProfileCardMessagePacker implements JsonPacker {

	public static final String USER_ID = "userId";
	public static final String SHOW_NAME = "showName";
	public static final String AVATAR = "avatar";
	public static final String SIGNATURE = "signature";
	public static final String PROFILE_TYPE = "profileType";

	/**
	 * unpackData dereferences this without a check, so it must be non-null before unpacking.
	 */
	private IProfileCardPackerMessage mMessage;

	public ProfileCardMessagePacker(IProfileCardPackerMessage message) {
		mMessage = message;
	}

	/** Returns null when the message is null or the JSON cannot be built. */
	@Override
	public String packData() {
		if (mMessage == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject();
			// JSONObject.put drops a key whose value is null, so an unset field is left out
			// instead of being written as null.
			obj.put(USER_ID, mMessage.getProfileCardUserId());
			obj.put(SHOW_NAME, mMessage.getProfileCardShowName());
			obj.put(AVATAR, mMessage.getProfileCardAvatarUrl());
			obj.put(SIGNATURE, mMessage.getProfileCardSignature());
			obj.put(PROFILE_TYPE, mMessage.getProfileType());
			return obj.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Returns 0 on success, 1 for empty or malformed JSON or a missing userId (message unchanged). */
	@Override
	public int unpackData(String json) {
		if (TextUtils.isEmpty(json)) {
			return 1;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// Only userId is checked; the other keys fall back to optString's "" and optInt's 0.
			// For example, {"userId":"u1"} unpacks with an empty name, avatar and signature, and
			// profileType 0.
			if (!obj.has(USER_ID)) {
				return 1;
			}
			mMessage.setProfileCardUserId(obj.getString(USER_ID));
			mMessage.setProfileCardShowName(obj.optString(SHOW_NAME));
			mMessage.setProfileCardAvatarUrl(obj.optString(AVATAR));
			mMessage.setProfileCardSignature(obj.optString(SIGNATURE));
			mMessage.setProfileType(obj.optInt(PROFILE_TYPE));
			return 0;
		} catch (JSONException e) {
			return 1;
		}
	}
}

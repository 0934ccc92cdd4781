/*
 * Request payload shared by the tag, alias and token handlers, converted to and from JSON.
 * toString writes tag and extra as str1 and str2, enabled as bool1, and tokens as tokensKey, and
 * parse reads back the same keys, so the two must stay matched. Fields missing from the JSON keep
 * their defaults: empty tag and extra, enabled false, and null appKey, gcmToken and tokens.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRequest {
	public String tag = "";
	public String extra = "";
	public String appKey;

	public Boolean enabled = false;
	/**
	 * GCM token
	 */
	public String gcmToken;
	public List<PushToken> tokens;
	public PushRequest(String appKey) {
		this.appKey = appKey;
	}

	public PushRequest() {

	}

	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("str1", tag);
			json.put("str2", extra);
			json.put("appKey", appKey);
			json.put("bool1", enabled);
			json.put("gcm_token", gcmToken);
			// A null or empty token list writes no tokensKey, so parse will leave tokens null
			// rather than empty.
			if (tokens != null && tokens.size() > 0) {
				JSONArray tokensJson = new JSONArray();
				for (PushToken token : tokens) {
					JSONObject tmp = new JSONObject();
					tmp.put("cert", token.getCert());
					tmp.put("type", token.getType());
					tmp.put("value", token.getValue());

					tokensJson.put(tmp);
				}
				json.put("tokensKey", tokensJson);
			}
		} catch (Exception se) {
			Logger.logErrorThrowable("TagParam", se);
		}
		return json.toString();
	}

	public static PushRequest parse(String json) {
		// Malformed JSON returns null. If a later field fails, for example bool1 holding "abc",
		// the object built so far is returned with only the earlier fields set.
		PushRequest result = null;
		try {
			JSONObject obj = new JSONObject(json);
			result = new PushRequest();
			if (obj.has("appKey")) {
				result.appKey = obj.getString("appKey");
			}
			if (obj.has("str1")) {
				result.tag = obj.getString("str1");
			}
			if (obj.has("str2")) {
				result.extra = obj.getString("str2");
			}
			if (obj.has("bool1")) {
				result.enabled = obj.getBoolean("bool1");
			}
			if (obj.has("gcm_token")) {
				result.gcmToken = obj.getString("gcm_token");
			}
			if (obj.has("tokensKey")) {
				List<PushToken> tokens = new ArrayList<PushToken>();
				JSONArray tokensJson = obj.getJSONArray("tokensKey");
				for (int i = 0; i < tokensJson.length(); i++) {
					JSONObject tkObj = tokensJson.getJSONObject(i);
					// Each token keeps its defaults for any missing cert, type or value key.
					PushToken tk = new PushToken();
					if (tkObj.has("cert")) {
						tk.setCert(tkObj.getString("cert"));
					}
					if (tkObj.has("type")) {
						tk.setType(tkObj.getInt("type"));
					}
					if (tkObj.has("value")) {
						tk.setValue(tkObj.getString("value"));
					}
					tokens.add(tk);
				}
				result.tokens = tokens;
			}
		} catch (Exception ste) {

		}
		return result;
	}

}

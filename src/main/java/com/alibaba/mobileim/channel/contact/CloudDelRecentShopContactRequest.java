/*
 * Builds the parameters of the request step by step through the add methods. Each add writes the
 * string map and the JSON object together through put, so the two forms stay equal. The token is
 * stored only as a hash of token, time and actor. The TCP form is the JSON object's text.
 */
package com.alibaba.mobileim.channel.contact;

import com.alibaba.mobileim.channel.cloud.itf.CloudBaseRequest;
import com.alibaba.mobileim.channel.util.WXUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cloud request that removes shop contacts from the recent contacts of the actor: actor, now (s),
 * key and token of the cloud session, uid / uids (encoded long ids).
 */
public class CloudDelRecentShopContactRequest extends CloudBaseRequest {

    public void addActor(String actor) {
        put("actor", actor);
    }

    public void addNow(long now) {
        put("now", String.valueOf(now));
    }

    public void addKey(String key) {
        put("key", key);
    }

    /** The token is sent signed: MD5 of token, time and actor, never in the clear. */
    public void addToken(String token, long now, String actor) {
        // now is appended in decimal: token "t", now 100 and actor "a" hash the string "t100a".
        put("token", WXUtil.getMD5Value(token + now + actor));
    }

    public void addUid(String uid) {
        put("uid", uid);
    }

    public void addUids(JSONArray uids) {
        // The map gets the array's JSON text, while the JSON object holds the array itself, so the
        // TCP form carries a real array and not a quoted string.
        params.put("uids", uids.toString());
        try {
            jsonObject.put("uids", uids);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The JSON form of the request, as the TCP channel carries it. */
    public String getRequestParamForTcpChannel() {
        return jsonObject.toString();
    }

    /**
     * Calling put again with the same key overwrites the value in both forms; a JSONException is
     * rethrown unchecked.
     */
    private void put(String key, String value) {
        params.put(key, value);
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

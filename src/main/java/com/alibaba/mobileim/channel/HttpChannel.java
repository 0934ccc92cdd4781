/*
 * Builds query-string URLs on one base address, runs each request on a pool thread through a
 * single HttpURLConnection helper, and turns JSON answers into message items, profile maps or raw
 * strings for IWxCallback. Every async method follows one path: build the URL with account and
 * token, call request, and map null to error -10. A non-zero JSON code goes to onError with that
 * code; otherwise the result goes to onSuccess. The only shared state is the login-given address,
 * read through base() on every call together with two system properties, so changes apply from the
 * next request.
 */
package com.alibaba.mobileim.channel;

import android.net.Uri;
import android.util.Base64;

import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.channel.contact.IProfileContact;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.MsgConverter;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.https.CreateHttpOrHtppsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP to the IM's HTTP service: roaming of P2P and tribe messages (pages by time, newest
 * first, continued with nextKey), tribe @ messages and their read counts, profiles, the client
 * config, and plain downloads. The service's base URL is the setting "wx.http.base" (a system
 * property), else the address the IM server gives at login. With the setting "wx.http.redirect"
 * = true every URL is fetched from the base URL's host (path and query kept), so all hosts the
 * code names are answered by the one service. Roaming and profile requests carry the account and
 * its cloud token; roaming errors: 4 roaming off, 5 auth invalid, 6 outside the server's cache.
 */
public class HttpChannel {
    private static final String TAG = "HttpChannel";
    private static final HttpChannel INSTANCE = new HttpChannel();

    /**
     * Volatile because the login thread writes it while pool threads read it.
     */
    private volatile String mServerAddress;

    public static HttpChannel getInstance() {
        return INSTANCE;
    }

    /** The HTTP service address the IM server gave at login. */
    void setServerAddress(String address) {
        mServerAddress = address;
    }

    private String base() {
        // Checked on every call, so setting the property overrides the login address at once; both
        // may be null.
        String base = System.getProperty("wx.http.base");
        return base != null ? base : mServerAddress;
    }

    /** URL of the client config (JSON); null before any login when no base is set. */
    public static String getWxConfigURL() {
        String base = INSTANCE.base();
        // No slash is added or removed: a base ending in /im gives /im/config, and one ending in
        // '/' gives '//config'.
        return base == null ? null : base + "/config";
    }

    public void syncP2PMessages(EgoAccount ego, String tbUserId, long startTime, long endTime, int count, String nextKey,
                                boolean needVerify, IWxCallback callback) {
        // The peer's full id is converted to its TB id before it goes into the query.
        syncMessages(ego, "/roam/p2p", "peer", AccountUtils.hupanIdToTbId(tbUserId), startTime, endTime, count, nextKey,
                callback);
    }

    public void syncTribeMessages(EgoAccount ego, long tribeId, long startTime, long endTime, int count, String nextKey,
                                  boolean needVerify, IWxCallback callback) {
        syncMessages(ego, "/roam/tribe", "tid", String.valueOf(tribeId), startTime, endTime, count, nextKey, callback);
    }

    /** The tribe's messages that @ the account. */
    public void syncTribeAtMessage(EgoAccount ego, long tribeId, long startTime, long endTime, int count, String nextKey,
                                   boolean needVerify, IWxCallback callback) {
        syncMessages(ego, "/roam/tribeat", "tid", String.valueOf(tribeId), startTime, endTime, count, nextKey, callback);
    }

    /**
     * Read counts of tribe @ messages, each given as [authorId, msgId]; success: the answer JSON
     * string {"result":{"msgs":[{"uuid","read","unread"}]}}.
     */
    public void syncTribeAtMsgUnReadCount(final EgoAccount ego, final IWxCallback callback, final long tribeId,
                                          final List<List<Object>> msgs) {
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                for (List<Object> m : msgs) {
                    // Each inner list becomes one JSON array, so two pairs give [["a",1],["b",2]]
                    // as the POST body.
                    array.put(new JSONArray(m));
                }
                byte[] data = request(auth(ego, "/roam/tribeatcount").appendQueryParameter("tid", String.valueOf(tribeId))
                        .build().toString(), array.toString().getBytes(), null);
                if (data == null) {
                    callback.onError(-10, "no answer");
                } else {
                    // The answer text is handed over unparsed, decoded with the platform charset.
                    callback.onSuccess(new String(data));
                }
            }
        });
    }

    /** Profiles of full user ids; success: Map of id to IProfileContact. */
    public void asyncGetContactProfileList(final EgoAccount ego, final List<String> userIds, final IWxCallback callback) {
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                StringBuilder ids = new StringBuilder();
                for (String id : userIds) {
                    // Joins the converted ids with commas and no leading or trailing one, so two
                    // ids give "a,b".
                    ids.append(ids.length() == 0 ? "" : ",").append(AccountUtils.hupanIdToTbId(id));
                }
                JSONObject json = getJson(auth(ego, "/profiles").appendQueryParameter("ids", ids.toString()).build().toString());
                if (json == null || json.optInt("code", -1) != 0) {
                    // Returns -10 when nothing parsable came back; otherwise it gives the server's
                    // code (-1 if it sent none) with its message.
                    callback.onError(json == null ? -10 : json.optInt("code", -1), json == null ? "no answer" : json.optString("message"));
                    return;
                }
                Map<String, IProfileContact> profiles = new HashMap<String, IProfileContact>();
                JSONArray users = json.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject u = users.optJSONObject(i);
                    ProfileContact p = new ProfileContact(u.optString("userid"), u.optString("nickname"), u.optString("avatar"));
                    // Keyed by the userid exactly as the server sent it, not converted back to a
                    // full id; a repeated id keeps the last entry.
                    profiles.put(p.lid, p);
                }
                callback.onSuccess(profiles);
            }
        });
    }

    /** GET of url; the body, or null on failure. */
    public byte[] syncRequestResource(String url) {
        return url == null ? null : request(url, null, null);
    }

    /** GET of url with params; the body, or null on failure. */
    public byte[] syncGetRequest(String url, Map<String, String> params) {
        if (url == null) {
            return null;
        }
        Uri.Builder b = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Uri.Builder encodes each key and value; a null params map fetches url as it is.
                b.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return request(b.build().toString(), null, null);
    }

    /**
     * Downloads url; files of the IM's own service (its base URL and the configured image domains)
     * are asked for with the account's credentials. Progress in percent goes to progress.
     */
    public byte[] downloadFile(EgoAccount ego, String url, IWxCallback progress) {
        if (url == null) {
            return null;
        }
        String base = base();
        // Credentials are added only when there is an account and the url is the base itself, a
        // path below it, or an image domain. Adding '/' to a base without one keeps a base ending
        // in /api from matching /api2/x.
        if (ego != null && ((base != null && (url.equals(base) || url.startsWith(base.endsWith("/") ? base : base + "/")))
                || CloudChatSyncUtil.isImageDomainUrl(url))) {
            // appendQueryParameter keeps any query the url already has and adds account and token
            // after it.
            url = Uri.parse(url).buildUpon().appendQueryParameter("account", ego.getAccount())
                    .appendQueryParameter("token", ego.getCloudToken()).build().toString();
        }
        return request(url, null, progress);
    }

    private void syncMessages(final EgoAccount ego, final String path, final String key, final String value,
                              final long startTime, final long endTime, final int count, final String nextKey,
                              final IWxCallback callback) {
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                // The query carries account, token, the peer or tribe key, start, end, count and
                // nextKey; nextKey is empty when null, which requests the first page.
                JSONObject json = getJson(auth(ego, path).appendQueryParameter(key, value)
                        .appendQueryParameter("start", String.valueOf(startTime))
                        .appendQueryParameter("end", String.valueOf(endTime))
                        .appendQueryParameter("count", String.valueOf(count))
                        .appendQueryParameter("nextKey", nextKey == null ? "" : nextKey).build().toString());
                if (json == null) {
                    callback.onError(-10, "no answer");
                    return;
                }
                // Defaults to -1 when the answer has no code, so a code-less answer is an error
                // too.
                int code = json.optInt("code", -1);
                if (code != 0) {
                    callback.onError(code, json.optString("message"));
                    return;
                }
                List<IMsg> msgs = new ArrayList<IMsg>();
                JSONArray array = json.optJSONArray("msgs");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // toMessages returns a list, so one entry may add several items.
                    msgs.addAll(toMessages(ego, array.optJSONObject(i)));
                }
                // optString gives "" when the answer has no nextKey.
                callback.onSuccess(msgs, json.optString("nextKey"));
            }
        });
    }

    /** One roaming message: {uuid, from, nick, to, time (ms), type, data (base64 payload)}. */
    private static List<MessageItem> toMessages(EgoAccount ego, JSONObject m) {
        long uuid = m.optLong("uuid");
        // The time is in milliseconds. Items get seconds (time / 1000, so 1500 gives 1) and keep
        // the milliseconds as their send time.
        long timeMillis = m.optLong("time");
        String from = AccountUtils.tbIdToHupanId(m.optString("from"));
        String to = AccountUtils.tbIdToHupanId(m.optString("to"));
        byte[] data = Base64.decode(m.optString("data"), Base64.DEFAULT);
        List<MessageItem> items = null;
        MessageBody body = new MessageBody();
        // Only protocol type 0 whose payload unpacks cleanly goes through MsgConverter. Anything
        // else becomes one item of sub type 65360 whose content is the payload bytes as text.
        if (CloudChatSyncUtil.getProcotolType(m.optInt("type")) == 0 && body.unpackData(data) == 0) {
            items = MsgConverter.getMessageFromMsgItemList(ego, uuid, timeMillis / 1000, from, m.optString("nick"),
                    body.getMessageList(), false, null);
        } else {
            MessageItem item = new MessageItem(uuid);
            item.setRealMsgId(uuid);
            item.setSubType(65360);
            item.setAuthorId(from);
            item.setAuthorName(m.optString("nick"));
            item.setTime(timeMillis / 1000);
            item.setContent(new String(data));
            items = new ArrayList<MessageItem>();
            items.add(item);
        }
        // Direction is 0 when the sender is this account and 1 otherwise. It is set on the items
        // from either branch, together with the receiver and the millisecond time.
        boolean mine = AccountUtils.equalAccount(from, ego.getID());
        for (MessageItem item : items) {
            item.setMsgToId(to);
            item.setMsgSendTimeMillis(timeMillis);
            item.setDirection(mine ? 0 : 1);
        }
        return items;
    }

    private Uri.Builder auth(EgoAccount ego, String path) {
        // Callers append their own parameters after account and token.
        return Uri.parse(base() + path).buildUpon().appendQueryParameter("account", ego.getAccount())
                .appendQueryParameter("token", ego.getCloudToken());
    }

    private JSONObject getJson(String url) {
        byte[] data = request(url, null, null);
        if (data == null) {
            return null;
        }
        try {
            // Bodies are decoded as UTF-8; a body that is not a JSON object is logged and treated
            // like no answer.
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            WxLog.w(TAG, "bad answer of " + url, e);
            return null;
        }
    }

    /**
     * Uploads data as a file named name to the service (POST base/upload?name=); the URL the
     * service serves it under (base/file/id), or null on failure (no base known, no answer).
     */
    public String uploadFile(String name, byte[] data) {
        String base = base();
        if (base == null) {
            return null;
        }
        // The file name goes in the query and the bytes go as an octet-stream POST body.
        byte[] answer = request(Uri.parse(base + "/upload").buildUpon().appendQueryParameter("name", name).build()
                .toString(), data, "application/octet-stream", null);
        try {
            JSONObject json = answer == null ? null : new JSONObject(new String(answer, "UTF-8"));
            // Returns null unless code is 0 and a url field is present; optString with a null
            // default gives null when the field is missing.
            return json != null && json.optInt("code", -1) == 0 ? json.optString("url", null) : null;
        } catch (Exception e) {
            WxLog.w(TAG, "bad upload answer", e);
            return null;
        }
    }

    private byte[] request(String url, byte[] post, IWxCallback progress) {
        // Supplies the default content type for the JSON POSTs; GETs ignore it.
        return request(url, post, "application/json", progress);
    }

    /** GET (or POST of post, of contentType) of url; the body of a 2xx answer, else null. */
    private byte[] request(String url, byte[] post, String contentType, IWxCallback progress) {
        HttpURLConnection conn = null;
        try {
            // redirect may swap the host before connecting; the log lines show the url as the
            // caller gave it.
            conn = CreateHttpOrHtppsUtil.create(redirect(url));
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (post != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(post);
                out.close();
            }
            // Only 2xx passes: 204 gives 204/100 = 2, while 304 or 404 give 3 or 4 and return
            // null.
            if (conn.getResponseCode() / 100 != 2) {
                WxLog.w(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            // getContentLength returns -1 when the server sends no Content-Length, and then no
            // progress is reported.
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
                if (progress != null && total > 0) {
                    // Integer percent of bytes read: 8192 of 20000 gives 40.
                    progress.onProgress(buf.size() * 100 / total);
                }
            }
            in.close();
            return buf.toByteArray();
        } catch (Exception e) {
            WxLog.w(TAG, "request " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs on every path, including the early non-2xx return.
                conn.disconnect();
            }
        }
    }

    private String redirect(String url) throws Exception {
        String base = base();
        // The url is left as it is when there is no base, when the property is not exactly "true",
        // or when the url is already on the base.
        if (base == null || !"true".equals(System.getProperty("wx.http.redirect")) || url.startsWith(base)) {
            return url;
        }
        URL u = new URL(url);
        URL b = new URL(base);
        // Keeps the base's protocol, host and port and the url's path and query (URL.getFile),
        // dropping any fragment. A base without a port gives -1, which stays the protocol default.
        return new URL(b.getProtocol(), b.getHost(), b.getPort(), u.getFile()).toString();
    }

    /**
     * Immutable holder for one profile entry, filled once from the answer JSON.
     */
    private static class ProfileContact implements IProfileContact {
        final String lid;
        final String name;
        final String avatar;

        ProfileContact(String lid, String name, String avatar) {
            this.lid = lid;
            this.name = name;
            this.avatar = avatar;
        }

        @Override
        public String getLid() {
            return lid;
        }

        @Override
        public String getProfileName() {
            return name;
        }

        @Override
        public String getAvatarUrl() {
            return avatar;
        }
    }
}

/*
 * Stand-in for the native push library: the JNI face TCMPush of the push channel (device
 * registration, client ids, aliases, tags, device tokens, push switches, heartbeat, log report,
 * channel start / stop and traffic counters). For now it keeps the push server's part of the state
 * in memory (one device id, a client id per app key whose first 8 characters are the device id's,
 * aliases, tags and tokens per client) and reports channel status to the ITCMPushListener from its
 * own start / stop calls. A later step carries each call to the push part of the server stand-in
 * over loopback and feeds the pushes it sends to the listener.
 * Codes: 0 success, 1 device not registered yet, 203 no client id for the app key / client id.
 */
package com.alibaba.tcms.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unnamed.PushToken;

public class TCMPush {
    private static final int OK = 0;
    private static final int NOT_REGISTERED = 1;
    private static final int NO_CLIENT_ID = 203;
    private static final TCMPush INSTANCE = new TCMPush();

    private ITCMPushListener listener;
    private String deviceId = "";
    private int status = 1;
    private final Map<String, String> clientIds = new HashMap<String, String>();
    private final Map<String, Set<String>> aliases = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
    private final Map<String, Boolean> pushEnabled = new HashMap<String, Boolean>();
    private final Map<String, List<PushToken>> tokens = new HashMap<String, List<PushToken>>();
    private final Map<String, Integer> heartbeatIntervals = new HashMap<String, Integer>();
    private long sendBytes;
    private long receiveBytes;

    public static TCMPush getInstance() {
        return INSTANCE;
    }

    public synchronized void java_setListener(ITCMPushListener listener) {
        this.listener = listener;
    }

    public synchronized int java_register(Map<String, String> props, String version, StringBuffer did, StringBuffer env) {
        count(String.valueOf(props) + version);
        if (deviceId.length() == 0) {
            String seed = props.get("androidid") + "|" + props.get("imei") + "|" + props.get("sn") + "|" + props.get("model");
            deviceId = UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
        }
        did.append(deviceId);
        env.append("online");
        return answer(deviceId, OK);
    }

    public synchronized int java_getClientIdV2(String appKey, String appName, StringBuffer clientId) {
        count(appKey + appName);
        if (deviceId.length() == 0) {
            return answer("", NOT_REGISTERED);
        }
        String cid = clientIds.get(appKey);
        if (cid == null) {
            cid = deviceId.substring(0, 8) + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            clientIds.put(appKey, cid);
        }
        clientId.append(cid);
        return answer(cid, OK);
    }

    public synchronized int java_unregClientId(String appKey) {
        count(appKey);
        String cid = clientIds.remove(appKey);
        if (cid == null) {
            return answer("", NO_CLIENT_ID);
        }
        aliases.remove(appKey);
        tags.remove(appKey);
        pushEnabled.remove(appKey);
        tokens.remove(cid);
        return answer("", OK);
    }

    public synchronized int java_bindAlias(String appKey, String alias) {
        return edit(aliases, appKey, alias, true);
    }

    public synchronized int java_unbindAlias(String appKey, String alias) {
        return edit(aliases, appKey, alias, false);
    }

    public synchronized int java_setTag(String appKey, String tag) {
        return edit(tags, appKey, tag, true);
    }

    public synchronized int java_unsetTag(String appKey, String tag) {
        return edit(tags, appKey, tag, false);
    }

    public synchronized int java_enableMsgPush(String appKey, int enable) {
        count(appKey);
        if (!clientIds.containsKey(appKey)) {
            return answer("", NO_CLIENT_ID);
        }
        pushEnabled.put(appKey, enable == 1);
        return answer("", OK);
    }

    public synchronized int updateDevicetokenV2Wrapper(String clientId, List<PushToken> deviceTokens) {
        count(clientId + deviceTokens);
        if (!clientIds.containsValue(clientId)) {
            return answer("", NO_CLIENT_ID);
        }
        tokens.put(clientId, new ArrayList<PushToken>(deviceTokens));
        return answer("", OK);
    }

    public synchronized int report(String appKey, int type, String log) {
        count(appKey + type + log);
        return answer("", OK);
    }

    public synchronized int java_getTcmsStatus() {
        return status;
    }

    public void java_start(String allotUrl, String mainIp, String defaultIp, String did, String version, String channelNo) {
        ITCMPushListener l;
        synchronized (this) {
            count(allotUrl + mainIp + defaultIp + did + version + channelNo);
            status = 0;
            l = listener;
        }
        if (l != null) {
            l.onStatus(0, "connected");
            l.onXpushStatus(0, "xpush enabled");
        }
    }

    public void java_stop() {
        ITCMPushListener l;
        synchronized (this) {
            status = 1;
            l = listener;
        }
        if (l != null) {
            l.onStatus(1, "disconnected");
        }
    }

    /**
     * sendNow sends a heartbeat at once when the channel is up.
     */
    public synchronized void java_setHeartbeatInterval(String channelNo, int interval, boolean sendNow) {
        heartbeatIntervals.put(channelNo, interval);
        if (sendNow && status == 0) {
            count(channelNo);
            answer("", OK);
        }
    }

    public synchronized long getNativeSendBytes() {
        return sendBytes;
    }

    public synchronized long getNativeReceiveBytes() {
        return receiveBytes;
    }

    public synchronized long getNativeTotalBytes() {
        return sendBytes + receiveBytes;
    }

    private int edit(Map<String, Set<String>> sets, String appKey, String name, boolean add) {
        count(appKey + name);
        if (!clientIds.containsKey(appKey)) {
            return answer("", NO_CLIENT_ID);
        }
        Set<String> set = sets.get(appKey);
        if (set == null) {
            set = new HashSet<String>();
            sets.put(appKey, set);
        }
        if (add) {
            set.add(name);
        } else {
            set.remove(name);
        }
        return answer("", OK);
    }

    private void count(String request) {
        sendBytes += request.length();
    }

    private int answer(String data, int code) {
        receiveBytes += data.length() + 4;
        return code;
    }
}

/*
 * Stand-in for the native push library: the JNI face TCMPush of the push channel (device
 * registration, client ids, aliases, tags, device tokens, push switches, heartbeat, log report,
 * channel start / stop and traffic counters). Each call goes as a request over one loopback socket
 * to the push part of the server stand-in (standin.PushServer), which keeps the state (devices,
 * client ids, aliases, tags, tokens); the calls block for its answer and return its code (a
 * request whose socket the server had closed goes once more on a new one). The allot URL, IP list
 * and default address that java_start is given (from the env config) all lead to that server: the
 * settings imstandin.host and imstandin.pushPort say where it is. After java_start
 * the socket is the device's push channel: the server's pushes are handed to the ITCMPushListener
 * (onPushData), and channel changes too (onStatus 0 connected / 1 down, onXpushStatus 0 after a
 * start), on a callback thread of this stand-in as the native library's own thread would. A lost
 * channel reports onStatus(1) and stays down until the next java_start. A heartbeat is sent only
 * when java_setHeartbeatInterval asks for one now. Settings: imstandin.pushTimeoutMs (answer
 * wait, default 10000). Codes: the server's (0 success, 1 device not registered yet, 203 no client
 * id for the app key / client id), -1 server not reachable.
 */
package com.alibaba.tcms.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import standin.PushServer;
import standin.Wire;
import unnamed.PushToken;

public class TCMPush {
    private static final int UNREACHABLE = -1;
    /** send's mark for a request whose socket broke before the answer came. */
    private static final int LOST = -2;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final TCMPush INSTANCE = new TCMPush();

    private volatile ITCMPushListener listener;
    private volatile String deviceId = "";
    private volatile int status = 1;
    private Socket socket;
    private DataOutputStream out;
    /** The socket java_start made the push channel; null while the channel is down. */
    private Socket channel;
    private final Map<Integer, Pending> waiting = new HashMap<Integer, Pending>();
    private final AtomicInteger seqs = new AtomicInteger();
    private final AtomicLong sendBytes = new AtomicLong();
    private final AtomicLong receiveBytes = new AtomicLong();
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TCMPush-callback");
            t.setDaemon(true);
            return t;
        }
    });

    public static TCMPush getInstance() {
        return INSTANCE;
    }

    public void java_setListener(ITCMPushListener listener) {
        this.listener = listener;
    }

    public int java_register(Map<String, String> props, String version, StringBuffer did, StringBuffer env) {
        JSONObject answer = new JSONObject();
        int code = call(PushServer.REGISTER, fields("props", new JSONObject(props), "version", version), answer);
        if (code == 0) {
            deviceId = answer.optString("did");
            did.append(deviceId);
            env.append(answer.optString("env"));
        }
        return code;
    }

    public int java_getClientIdV2(String appKey, String appName, StringBuffer clientId) {
        JSONObject answer = new JSONObject();
        int code = call(PushServer.CLIENT_ID, fields("appKey", appKey, "appName", appName), answer);
        if (code == 0) {
            clientId.append(answer.optString("cid"));
        }
        return code;
    }

    public int java_unregClientId(String appKey) {
        return call(PushServer.UNREG_CLIENT_ID, fields("appKey", appKey), null);
    }

    public int java_bindAlias(String appKey, String alias) {
        return call(PushServer.BIND_ALIAS, fields("appKey", appKey, "name", alias), null);
    }

    public int java_unbindAlias(String appKey, String alias) {
        return call(PushServer.UNBIND_ALIAS, fields("appKey", appKey, "name", alias), null);
    }

    public int java_setTag(String appKey, String tag) {
        return call(PushServer.SET_TAG, fields("appKey", appKey, "name", tag), null);
    }

    public int java_unsetTag(String appKey, String tag) {
        return call(PushServer.UNSET_TAG, fields("appKey", appKey, "name", tag), null);
    }

    public int java_enableMsgPush(String appKey, int enable) {
        return call(PushServer.ENABLE_PUSH, fields("appKey", appKey, "enable", enable), null);
    }

    public int updateDevicetokenV2Wrapper(String clientId, List<PushToken> deviceTokens) {
        JSONArray tokens = new JSONArray();
        for (PushToken t : deviceTokens) {
            tokens.put(fields("type", t.getType(), "value", t.getValue(), "cert", t.getCert()));
        }
        return call(PushServer.DEVICE_TOKENS, fields("cid", clientId, "tokens", tokens), null);
    }

    public int report(String appKey, int type, String log) {
        return call(PushServer.REPORT, fields("appKey", appKey, "type", type, "log", log), null);
    }

    public int java_getTcmsStatus() {
        return status;
    }

    public void java_start(String allotUrl, String mainIp, String defaultIp, String did, String version, String channelNo) {
        JSONObject answer = new JSONObject();
        int code = call(PushServer.START, fields("did", did, "version", version, "channelNo", channelNo,
                "allotUrl", allotUrl, "mainIp", mainIp, "defaultIp", defaultIp), answer);
        synchronized (this) {
            channel = code == 0 ? socket : null;
            status = code == 0 ? 0 : 1;
        }
        notifyStatus(code == 0 ? 0 : 1, code == 0 ? "connected" : "start failed, code " + code);
        if (code == 0) {
            final ITCMPushListener l = listener;
            callbacks.execute(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onXpushStatus(0, "xpush enabled");
                    }
                }
            });
        }
    }

    public void java_stop() {
        boolean started;
        synchronized (this) {
            started = channel != null;
        }
        if (started) {
            call(PushServer.STOP, fields(), null);
        }
        synchronized (this) {
            channel = null;
            status = 1;
        }
        notifyStatus(1, "stopped");
    }

    /**
     * sendNow sends a heartbeat at once when the channel is up.
     */
    public void java_setHeartbeatInterval(String channelNo, int interval, boolean sendNow) {
        if (sendNow && status == 0) {
            call(PushServer.HEARTBEAT, fields("channelNo", channelNo, "interval", interval), null);
        }
    }

    public long getNativeSendBytes() {
        return sendBytes.get();
    }

    public long getNativeReceiveBytes() {
        return receiveBytes.get();
    }

    public long getNativeTotalBytes() {
        return sendBytes.get() + receiveBytes.get();
    }

    /** A request body of name / value pairs; did is added by call unless given. */
    private static JSONObject fields(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Sends one request and waits for the answer; fills answer (when given) with its body and
     * returns its code, or UNREACHABLE. A socket found closed by the server is replaced once.
     */
    private int call(int op, JSONObject request, JSONObject answer) {
        int code = send(op, request, answer);
        code = code == LOST ? send(op, request, answer) : code;
        return code == LOST ? UNREACHABLE : code;
    }

    private int send(int op, JSONObject request, JSONObject answer) {
        Pending slot = new Pending();
        int seq = seqs.incrementAndGet();
        Socket used = null;
        try {
            if (!request.has("did")) {
                request.put("did", deviceId);
            }
            byte[] body = request.toString().getBytes(UTF8);
            DataOutputStream o;
            synchronized (this) {
                o = connect();
                used = socket;
                waiting.put(seq, slot);
            }
            Wire.write(o, op, seq, 0, body);
            sendBytes.addAndGet(16 + body.length);
            if (!slot.done.await(Integer.getInteger("imstandin.pushTimeoutMs", 10000), TimeUnit.MILLISECONDS)) {
                return UNREACHABLE;
            }
            Wire.Frame f = slot.frame;
            if (f == null) {
                return LOST;
            }
            if (answer != null && f.body.length > 0) {
                JSONObject a = new JSONObject(new String(f.body, UTF8));
                for (Iterator<String> it = a.keys(); it.hasNext(); ) {
                    String k = it.next();
                    answer.put(k, a.get(k));
                }
            }
            return f.code;
        } catch (IOException e) {
            if (used == null) {
                return UNREACHABLE;
            }
            try {
                used.close();
            } catch (IOException ignored) {
            }
            return LOST;
        } catch (Exception e) {
            return UNREACHABLE;
        } finally {
            synchronized (this) {
                waiting.remove(seq);
            }
        }
    }

    /** The live socket, opened (with its reader thread) when there is none. */
    private DataOutputStream connect() throws IOException {
        if (socket != null && !socket.isClosed()) {
            return out;
        }
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(PushServer.host(), PushServer.port()), 5000);
        socket = s;
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(s);
            }
        }, "TCMPush-reader");
        reader.setDaemon(true);
        reader.start();
        return out;
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Wire.Frame f = Wire.read(in);
                receiveBytes.addAndGet(16 + f.body.length);
                if (f.cmdId == PushServer.PUSH) {
                    final JSONObject msg = new JSONObject(new String(f.body, UTF8));
                    final ITCMPushListener l = listener;
                    callbacks.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (l != null) {
                                l.onPushData(msg.optLong("msgId"), msg.optString("appKey"), msg.optString("data"),
                                        msg.optString("sign"), msg.optBoolean("online"));
                            }
                        }
                    });
                    continue;
                }
                Pending slot;
                synchronized (this) {
                    slot = waiting.get(f.seq);
                }
                if (slot != null) {
                    slot.frame = f;
                    slot.done.countDown();
                }
            }
        } catch (Exception e) {
            // the socket is closed or broken
        }
        boolean lost;
        synchronized (this) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            lost = channel == s;
            if (lost) {
                channel = null;
                status = 1;
            }
            for (Pending slot : waiting.values()) {
                // no answer will come: the wait ends as unreachable
                slot.done.countDown();
            }
        }
        if (lost) {
            notifyStatus(1, "disconnected");
        }
    }

    /** A request waiting for its answer. */
    private static class Pending {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Wire.Frame frame;
    }

    private void notifyStatus(final int code, final String data) {
        final ITCMPushListener l = listener;
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onStatus(code, data);
                }
            }
        });
    }
}

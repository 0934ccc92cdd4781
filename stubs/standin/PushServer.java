// Stand-in for the push server (not part of the app): the push part of the server stand-in, reached
// by the stand-in of the native push library (com.alibaba.tcms.service.TCMPush) over a loopback
// socket (frames: standin.Wire, bodies: JSON). It registers devices (the device id is computed from
// the properties the device sends), assigns client ids per device and app key (their first 8
// characters are the device id's), keeps aliases, tags, the push switch and device tokens per
// client and heartbeats and reported logs per device, and sends a push (an app's payload, in the
// channel's envelope {"type":0,"data":"{v, appkey, f: payload}"}) to a client id, or to an alias or
// tag of an app key: at once on the device's channel when it is started, else kept and sent when it
// starts again.
// Settings (system properties): imstandin.host (see Wire), imstandin.pushPort (default 18402).
// Start: PushServer.start() (ImServer's main starts it too), or `java standin.PushServer`.
// Admin: push(appKey, "cid" | "alias" | "tag", target, payload) in process, or against a running
// server `java standin.PushServer push <appKey> cid|alias|tag <target> <payload>`.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer {

    /** Requests (cmdId of a frame; the answer carries cmdId | RSP and the request's seq). */
    public static final int REGISTER = 1, CLIENT_ID = 2, UNREG_CLIENT_ID = 3, BIND_ALIAS = 4, UNBIND_ALIAS = 5,
            SET_TAG = 6, UNSET_TAG = 7, ENABLE_PUSH = 8, DEVICE_TOKENS = 9, REPORT = 10, HEARTBEAT = 11,
            START = 12, STOP = 13, ADMIN_PUSH = 15;
    /** A push from the server, seq 0: {msgId, appKey, data, sign, online}. */
    public static final int PUSH = 14;
    public static final int RSP = 0x10000;
    /** Answer codes: success, device not registered, no client id for the app key / client id. */
    public static final int OK = 0, NOT_REGISTERED = 1, BAD_REQUEST = 2, NO_CLIENT_ID = 203;
    static final Charset UTF8 = Charset.forName("UTF-8");

    static class Device {
        String did;
        JSONObject props;
        /** The started push channel; null while the device is offline. */
        Conn channel;
        JSONObject start;
        int heartbeat;
        long lastHeartbeat;
        final List<JSONObject> pending = new ArrayList<JSONObject>();
    }

    static class Client {
        String cid, appKey, did;
        boolean enabled = true;
        final Set<String> aliases = new HashSet<String>();
        final Set<String> tags = new HashSet<String>();
        JSONArray tokens = new JSONArray();
    }

    static class Conn {
        final Socket socket;
        final DataOutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int cmdId, int seq, int code, JSONObject body) {
            try {
                Wire.write(out, cmdId, seq, code, body.toString().getBytes(UTF8));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Client> clients = new HashMap<String, Client>();
    private final List<String> reports = new ArrayList<String>();
    private final Set<Conn> conns = new HashSet<Conn>();
    private final AtomicLong msgSeq = new AtomicLong();
    private ServerSocket serverSocket;
    private boolean stopped;

    public static String host() {
        return Wire.host();
    }

    public static int port() {
        return Integer.getInteger("imstandin.pushPort", 18402);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 5 && "push".equals(args[0])) {
            System.out.println("sent to " + adminPush(args[1], args[2], args[3], args[4]) + " client(s)");
            return;
        }
        start();
        System.out.println("push server stand-in: socket " + host() + ":" + port());
        Thread.currentThread().join();
    }

    /** Starts listening; returns at once. */
    public static PushServer start() throws IOException {
        final PushServer server = new PushServer();
        server.serverSocket = new ServerSocket(port(), 50, InetAddress.getByName(host()));
        ImServer.daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.serverSocket.isClosed()) {
                    try {
                        final Socket s = server.serverSocket.accept();
                        ImServer.daemon(new Runnable() {
                            @Override
                            public void run() {
                                server.serve(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            stopped = true;
            for (Conn c : conns) {
                c.close();
            }
        }
    }

    /**
     * Sends payload (the app's data) to the enabled clients named by kind and target; returns how
     * many were reached (sent now, or kept for a device whose channel is down).
     */
    public synchronized int push(String appKey, String kind, String target, String payload) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (Client c : clients.values()) {
            boolean match = "cid".equals(kind) ? c.cid.equals(target)
                    : c.appKey.equals(appKey) && ("alias".equals(kind) ? c.aliases : c.tags).contains(target);
            if (!match || !c.enabled) {
                continue;
            }
            try {
                // the channel's envelope for an app's message: {"type":0,"data":"{v, appkey, f}"}
                JSONObject inner = new JSONObject().put("v", 1).put("appkey", c.appKey).put("f", payload);
                String data = new JSONObject().put("type", 0).put("data", inner.toString()).toString();
                // msgId: send time in seconds in the high 32 bits
                long msgId = ((now / 1000) << 32) | (msgSeq.incrementAndGet() & 0xffffffffL);
                JSONObject msg = new JSONObject().put("msgId", msgId).put("appKey", c.appKey).put("data", data)
                        .put("sign", md5(msgId + data));
                Device d = devices.get(c.did);
                if (d.channel != null) {
                    d.channel.send(PUSH, 0, OK, msg.put("online", true));
                } else {
                    d.pending.add(msg.put("online", false));
                }
                count++;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return count;
    }

    /** The app key of a client id the server assigned, or null. */
    public synchronized String appKeyOf(String clientId) {
        Client c = clients.get(clientId);
        return c == null ? null : c.appKey;
    }

    /** Whether the device's push channel is started. */
    public synchronized boolean isOnline(String deviceId) {
        Device d = devices.get(deviceId);
        return d != null && d.channel != null;
    }

    static int adminPush(String appKey, String kind, String target, String payload) throws Exception {
        Socket s = new Socket(host(), port());
        try {
            JSONObject req = new JSONObject().put("appKey", appKey).put("kind", kind).put("target", target)
                    .put("payload", payload);
            Wire.write(new DataOutputStream(s.getOutputStream()), ADMIN_PUSH, 1, 0, req.toString().getBytes(UTF8));
            Wire.Frame f = Wire.read(new DataInputStream(s.getInputStream()));
            return new JSONObject(new String(f.body, UTF8)).getInt("count");
        } finally {
            s.close();
        }
    }

    void serve(Socket socket) {
        Conn conn = null;
        try {
            conn = new Conn(socket);
            synchronized (this) {
                if (stopped) {
                    // accepted just before stop: closed in finally
                    return;
                }
                conns.add(conn);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                Wire.Frame f = Wire.read(in);
                JSONObject answer = new JSONObject();
                int code;
                try {
                    code = handle(conn, f.cmdId, new JSONObject(new String(f.body, UTF8)), answer);
                } catch (JSONException e) {
                    code = BAD_REQUEST;
                }
                synchronized (this) {
                    conn.send(f.cmdId | RSP, f.seq, code, answer);
                    if (f.cmdId == START && code == OK) {
                        // messages kept while the device was offline follow the answer
                        Device d = devices.get(answer.optString("did"));
                        for (JSONObject msg : d.pending) {
                            conn.send(PUSH, 0, OK, msg);
                        }
                        d.pending.clear();
                    }
                }
            }
        } catch (Exception e) {
            // connection closed
        } finally {
            if (conn != null) {
                conn.close();
                synchronized (this) {
                    conns.remove(conn);
                    for (Device d : devices.values()) {
                        if (d.channel == conn) {
                            d.channel = null;
                        }
                    }
                }
            }
        }
    }

    synchronized int handle(Conn conn, int op, JSONObject req, JSONObject answer) throws JSONException {
        if (op == ADMIN_PUSH) {
            answer.put("count", push(req.getString("appKey"), req.getString("kind"), req.getString("target"),
                    req.getString("payload")));
            return OK;
        }
        if (op == REGISTER) {
            JSONObject p = req.getJSONObject("props");
            String seed = p.optString("androidid") + "|" + p.optString("imei") + "|" + p.optString("sn") + "|"
                    + p.optString("model");
            String did = UUID.nameUUIDFromBytes(seed.getBytes(UTF8)).toString().replace("-", "");
            Device d = devices.get(did);
            if (d == null) {
                d = new Device();
                d.did = did;
                devices.put(did, d);
            }
            d.props = p;
            answer.put("did", did).put("env", "online");
            return OK;
        }
        Device d = devices.get(req.optString("did"));
        if (d == null) {
            return NOT_REGISTERED;
        }
        String appKey = req.optString("appKey");
        Client c = null;
        for (Client each : clients.values()) {
            if (each.did.equals(d.did) && each.appKey.equals(appKey)) {
                c = each;
            }
        }
        switch (op) {
            case START:
                d.channel = conn;
                d.start = req;
                answer.put("did", d.did);
                return OK;
            case STOP:
                if (d.channel == conn) {
                    d.channel = null;
                }
                return OK;
            case HEARTBEAT:
                d.heartbeat = req.getInt("interval");
                d.lastHeartbeat = System.currentTimeMillis();
                return OK;
            case REPORT:
                reports.add(d.did + " " + appKey + " " + req.getInt("type") + " " + req.getString("log"));
                return OK;
            case CLIENT_ID:
                if (c == null) {
                    c = new Client();
                    c.did = d.did;
                    c.appKey = appKey;
                    c.cid = d.did.substring(0, 8) + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                    clients.put(c.cid, c);
                }
                answer.put("cid", c.cid);
                return OK;
            case DEVICE_TOKENS:
                c = clients.get(req.getString("cid"));
                if (c == null) {
                    return NO_CLIENT_ID;
                }
                c.tokens = req.getJSONArray("tokens");
                return OK;
            default:
                break;
        }
        if (c == null) {
            return NO_CLIENT_ID;
        }
        switch (op) {
            case UNREG_CLIENT_ID:
                clients.remove(c.cid);
                return OK;
            case BIND_ALIAS:
                c.aliases.add(req.getString("name"));
                return OK;
            case UNBIND_ALIAS:
                c.aliases.remove(req.getString("name"));
                return OK;
            case SET_TAG:
                c.tags.add(req.getString("name"));
                return OK;
            case UNSET_TAG:
                c.tags.remove(req.getString("name"));
                return OK;
            case ENABLE_PUSH:
                c.enabled = req.getInt("enable") == 1;
                return OK;
            default:
                return BAD_REQUEST;
        }
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

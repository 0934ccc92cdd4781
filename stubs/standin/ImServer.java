// Stand-in for the IM server (not part of the app): one small program, started with its own main or
// from a test (ImServer.start()). It holds users, tokens, contacts, groups, blacklists, settings,
// profiles and tribes from a seed file, and the messages, read marks and files it is sent, in memory.
// The IM socket (frames: standin.Wire) speaks the project's own protocol beans (PackData / mimsc) and
// keeps one session per user and platform (phone, PC: the login's last field); the
// HTTP part answers roaming sync, profiles, config, app rules, sign-in tokens, file upload/download,
// and the item-info page and mtop gateway of the shop (standin.Goods).
// Settings (system properties): imstandin.host, imstandin.port, imstandin.httpPort (see Wire),
// imstandin.seed (seed file; default: the classpath resource standin/seed.json, else
// stubs/standin/seed.json), imstandin.cacheDays (roaming window of the server, default 30).
package standin;

import com.alibaba.mobileim.channel.itf.mimsc.CascReqSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.ContactInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyContactOperate;
import com.alibaba.mobileim.channel.itf.mimsc.UserGroup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImServer {

    static final int LOGIN = 0x1000003, LOGOFF = 0x1000007, FORCE_DISCONNECT = 0x1020005, RSP = 0x10000;
    static final int WRONG_TOKEN = 2, UNKNOWN_USER = 1, DENIED = 21, BAD_REQUEST = 400;
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String[] PREFIXES = {"cntaobao", "cnhhupan"};

    /** A user of the seed. */
    static class User {
        String id, nick, token, password;
        int uid;
        JSONObject seed;
        boolean roaming;
        long cloudOpenTime;
        List<JSONObject> requests = new ArrayList<JSONObject>();
    }

    /** A stored message; to is null for a tribe message. */
    static class Msg {
        long uuid, tid, time;
        String from, to, nick;
        int type;
        byte[] data;
    }

    /** A signed-in client connection. */
    class Conn {
        final Socket socket;
        final DataOutputStream out;
        User user;
        String cloudToken, platform;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int cmdId, int seq, int code, byte[] body) {
            try {
                Wire.write(out, cmdId, seq, code, body);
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

        /** Key of the session in online: user and platform. */
        String key() {
            return user.id + "/" + platform;
        }
    }

    private final JSONObject seed;
    private final String prefix;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<Long, JSONObject> tribes = new HashMap<Long, JSONObject>();
    /** Signed-in sessions by user and platform (Conn.key()). */
    private final Map<String, Conn> online = new ConcurrentHashMap<String, Conn>();
    /** Cloud tokens given at login (HTTP credentials) -> user id. */
    private final Map<String, String> cloudTokens = new ConcurrentHashMap<String, String>();
    private final List<Msg> history = Collections.synchronizedList(new ArrayList<Msg>());
    private final Map<String, List<Msg>> offline = new HashMap<String, List<Msg>>();
    private final Map<Long, Set<String>> readers = new ConcurrentHashMap<Long, Set<String>>();
    private final Map<String, Set<String>> hiddenRecent = new ConcurrentHashMap<String, Set<String>>();
    private final List<String> clientLogs = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong fileIds = new AtomicLong();
    private ServerSocket serverSocket;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        ImServer server = start();
        PushServer.start();
        System.out.println("IM server stand-in: socket " + Wire.host() + ":" + Wire.port() + ", http " + Wire.httpBase()
                + ", push " + PushServer.host() + ":" + PushServer.port() + ", users " + server.users.keySet());
        Thread.currentThread().join();
    }

    /** Reads the seed and starts listening; returns at once. */
    public static ImServer start() throws Exception {
        ImServer server = new ImServer(readSeed());
        server.listen();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : online.values()) {
            c.close();
        }
    }

    ImServer(JSONObject seed) throws JSONException {
        this.seed = seed;
        this.prefix = seed.optString("prefix", "cntaobao");
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id").toLowerCase();
            u.nick = o.optString("nick", u.id);
            u.token = o.getString("token");
            u.password = o.optString("password");
            u.roaming = o.optBoolean("roaming", true);
            u.cloudOpenTime = o.optLong("cloudOpenTime");
            u.seed = o;
            u.uid = o.optInt("uid", i + 1);
            JSONArray reqs = o.optJSONArray("requests");
            for (int j = 0; reqs != null && j < reqs.length(); j++) {
                u.requests.add(reqs.getJSONObject(j));
            }
            users.put(u.id, u);
        }
        JSONArray ts = seed.optJSONArray("tribes");
        for (int i = 0; ts != null && i < ts.length(); i++) {
            tribes.put(ts.getJSONObject(i).getLong("id"), ts.getJSONObject(i));
        }
    }

    static JSONObject readSeed() throws Exception {
        String path = System.getProperty("imstandin.seed");
        InputStream in = path != null ? new FileInputStream(path) : ImServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/standin/seed.json"));
        }
        return new JSONObject(new String(readAll(in), UTF8));
    }

    void listen() throws IOException {
        InetAddress host = InetAddress.getByName(Wire.host());
        serverSocket = new ServerSocket(Wire.port(), 50, host);
        http = HttpServer.create(new InetSocketAddress(host, Wire.httpPort()), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveHttp(ex);
            }
        });
        http.start();
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "ImServer");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- ids

    /** Short (seed) id of a full or short id. */
    static String shortId(String id) {
        if (id == null) {
            return null;
        }
        for (String p : PREFIXES) {
            if (id.startsWith(p)) {
                return id.substring(p.length()).toLowerCase();
            }
        }
        return id.toLowerCase();
    }

    String longId(String shortId) {
        return prefix + shortId;
    }

    User user(String id) {
        return users.get(shortId(id));
    }

    // ---------------------------------------------------------------- socket

    void serve(Socket socket) {
        Conn conn = null;
        try {
            conn = new Conn(socket);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            Wire.Frame f = Wire.read(in);
            if (f.cmdId != LOGIN || !login(conn, f)) {
                conn.close();
                return;
            }
            while (true) {
                f = Wire.read(in);
                if (f.cmdId == LOGOFF) {
                    break;
                }
                byte[] answer;
                try {
                    answer = answer(conn.user, f.cmdId, f.body);
                } catch (Exception e) {
                    conn.send(f.cmdId | RSP, f.seq, BAD_REQUEST, null);
                    continue;
                }
                conn.send(f.cmdId | RSP, f.seq, 0, answer);
            }
        } catch (Exception e) {
            // connection closed
        } finally {
            if (conn != null) {
                conn.close();
                if (conn.user != null && online.remove(conn.key(), conn)) {
                    cloudTokens.remove(conn.cloudToken);
                    tellOtherPlatforms(conn, 0);
                }
            }
        }
    }

    /**
     * Checks the token; an earlier session of the user on the same platform is ended with a forced
     * disconnect (-3), the user's sessions on other platforms are told of the new one and it of them.
     */
    boolean login(Conn conn, Wire.Frame f) throws Exception {
        String[] v = new Wire.Fields().unpack(f.body);
        User u = user(v[0]);
        if (u == null || !u.token.equals(v[1])) {
            conn.send(LOGIN | RSP, f.seq, u == null ? UNKNOWN_USER : WRONG_TOKEN,
                    new Wire.Fields().pack("wrong user or token"));
            return false;
        }
        conn.user = u;
        conn.cloudToken = UUID.randomUUID().toString();
        conn.platform = v[8];
        Conn old = online.put(conn.key(), conn);
        if (old != null) {
            cloudTokens.remove(old.cloudToken);
            old.send(FORCE_DISCONNECT, 0, -3, new Wire.Fields().pack("signed in elsewhere"));
            old.close();
        }
        cloudTokens.put(conn.cloudToken, u.id);
        JSONObject session = new JSONObject();
        session.put("http", Wire.httpBase());
        session.put("serverTime", System.currentTimeMillis());
        session.put("cloudOpenTime", u.cloudOpenTime);
        session.put("cloudKey", longId(u.id));
        session.put("cloudToken", conn.cloudToken);
        conn.send(LOGIN | RSP, f.seq, 0, new Wire.Fields().pack(longId(u.id), String.valueOf(u.uid), session.toString()));
        tellOtherPlatforms(conn, 1);
        return true;
    }

    /** Tells the user's sessions on other platforms that conn signed in (1) or out (0); one signing in hears of them too. */
    void tellOtherPlatforms(Conn conn, int state) {
        for (Conn c : online.values()) {
            if (c.user == conn.user && !c.platform.equals(conn.platform)) {
                c.send(Wire.NTF_OTHER_PLATFORM, 0, 0, new Wire.Fields().pack("0", conn.platform, String.valueOf(state)));
                if (state == 1) {
                    conn.send(Wire.NTF_OTHER_PLATFORM, 0, 0, new Wire.Fields().pack("0", c.platform, "1"));
                }
            }
        }
    }

    byte[] answer(User u, int cmdId, byte[] body) throws Exception {
        if (cmdId == ImReqOfflinemsg.CMD_ID) {
            ImReqOfflinemsg req = new ImReqOfflinemsg();
            req.unpackData(body);
            return offlineMessages(u, req);
        } else if (cmdId == ImReqSendimmessage.CMD_ID) {
            ImReqSendimmessage req = new ImReqSendimmessage();
            req.unpackData(body);
            return sendMessage(u, req);
        } else if (cmdId == ImReqTribe.CMD_ID) {
            ImReqTribe req = new ImReqTribe();
            req.unpackData(body);
            return tribe(u, req);
        } else if (cmdId == ImReqGetWwGroup.CMD_ID) {
            ImRspGetWwGroup rsp = new ImRspGetWwGroup();
            rsp.setTimestamp(u.seed.optInt("groupStamp", 1));
            ArrayList<UserGroup> groups = new ArrayList<UserGroup>();
            JSONArray gs = u.seed.optJSONArray("groups");
            for (int i = 0; gs != null && i < gs.length(); i++) {
                UserGroup g = new UserGroup();
                g.setGroupId(gs.getJSONObject(i).getLong("id"));
                g.setGroupName(gs.getJSONObject(i).getString("name"));
                g.setParentId(gs.getJSONObject(i).optLong("parentId"));
                groups.add(g);
            }
            rsp.setGroupList(groups);
            return rsp.packData();
        } else if (cmdId == ImReqGetUnionContact.CMD_ID) {
            ImRspGetUnionContact rsp = new ImRspGetUnionContact();
            rsp.setTimestamp(u.seed.optInt("contactStamp", 1));
            ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
            JSONArray cs = u.seed.optJSONArray("contacts");
            for (int i = 0; cs != null && i < cs.length(); i++) {
                JSONObject c = cs.getJSONObject(i);
                User cu = user(c.getString("id"));
                ContactInfo info = new ContactInfo();
                info.setContactId(longId(shortId(c.getString("id"))));
                info.setNickName(c.optString("nick", cu != null ? cu.nick : c.getString("id")));
                info.setGroupId(c.optLong("groupId"));
                contacts.add(info);
            }
            rsp.setContactList(contacts);
            return rsp.packData();
        } else if (cmdId == CntReqGetblack.CMD_ID) {
            CntReqGetblack req = new CntReqGetblack();
            req.unpackData(body);
            ArrayList<String> ids = new ArrayList<String>();
            JSONArray bl = u.seed.optJSONArray("blacklist");
            int from = Math.max(0, (req.getPage() - 1) * req.getPageSize());
            for (int i = from; bl != null && i < bl.length() && i < from + req.getPageSize() && ids.size() < req.getMaxCount(); i++) {
                ids.add(longId(shortId(bl.getString(i))));
            }
            CntRspGetblack rsp = new CntRspGetblack();
            rsp.setBlackList(ids);
            return rsp.packData();
        } else if (cmdId == CascReqSiteApp.CMD_ID) {
            CascReqSiteApp req = new CascReqSiteApp();
            req.unpackData(body);
            CascRspSiteApp rsp = new CascRspSiteApp();
            rsp.setRspData(siteApp(u, req.getApp(), req.getReqData()).toString());
            return rsp.packData();
        }
        throw new IOException("unknown command 0x" + Integer.toHexString(cmdId));
    }

    /** "get": every kept message (and pending contact request); "ackGet": drops those up to lastMsgTime. */
    byte[] offlineMessages(User u, ImReqOfflinemsg req) throws Exception {
        JSONObject reqData = new JSONObject(req.getReqData().length() == 0 ? "{}" : req.getReqData());
        ImRspOfflinemsg rsp = new ImRspOfflinemsg();
        rsp.setOperations(req.getOperation());
        JSONObject data = new JSONObject();
        synchronized (offline) {
            List<Msg> kept = offline.get(u.id);
            if ("ackGet".equals(req.getOperation())) {
                long last = Long.parseLong(reqData.optString("lastMsgTime", "0"));
                for (Iterator<Msg> it = kept == null ? null : kept.iterator(); it != null && it.hasNext(); ) {
                    if (it.next().time <= last) {
                        it.remove();
                    }
                }
                synchronized (u.requests) {
                    for (Iterator<JSONObject> it = u.requests.iterator(); it.hasNext(); ) {
                        if (it.next().optLong("time") <= last) {
                            it.remove();
                        }
                    }
                }
            } else {
                int bizId = Integer.parseInt(reqData.optString("bizIds", "1"));
                JSONArray items = new JSONArray();
                long lastTime = 0;
                // newest first: the client reads rsp_data from its end
                for (int k = kept == null ? -1 : kept.size() - 1; k >= 0; k--) {
                    Msg m = kept.get(k);
                    items.put(offlineItem(m.from, m.nick, m.time, m.type, m.uuid, m.data, bizId));
                    lastTime = Math.max(lastTime, m.time);
                }
                synchronized (u.requests) {
                    for (JSONObject r : u.requests) {
                        if (!r.has("time")) {
                            r.put("time", System.currentTimeMillis());
                        }
                        User from = user(r.getString("from"));
                        NotifyContactOperate op = new NotifyContactOperate();
                        op.setOptype((byte) r.optInt("optype", 1));
                        op.setPeerId(longId(shortId(r.getString("from"))));
                        op.setPeerName(from != null ? from.nick : r.getString("from"));
                        op.setMessage(r.optString("message"));
                        items.put(offlineItem(r.getString("from"), op.getPeerName(), r.getLong("time"), 1,
                                r.getLong("time"), op.packData(), bizId));
                        lastTime = Math.max(lastTime, r.getLong("time"));
                    }
                }
                data.put("retcode", 0);
                data.put("leftCount", 0);
                data.put("lastTime", lastTime);
                data.put("rsp_data", items);
            }
        }
        rsp.setRspData(data.toString());
        return rsp.packData();
    }

    JSONObject offlineItem(String from, String nick, long time, int msgType, long msgId, byte[] payload, int bizId)
            throws JSONException {
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject o = new JSONObject();
        o.put("data", b64.encodeToString(payload));
        o.put("nickname", b64.encodeToString((nick == null ? "" : nick).getBytes(UTF8)));
        String encodedId = b64.encodeToString(longId(shortId(from)).getBytes(UTF8));
        o.put("loginId", b64.encodeToString(encodedId.getBytes(UTF8)));
        o.put("bizId", bizId);
        o.put("gmtSend", time);
        o.put("msgType", msgType);
        o.put("msgId", msgId);
        o.put("ext", new JSONObject());
        return o;
    }

    /** Stores the message and pushes it to the receiver's sessions, or keeps it for the offline request. */
    byte[] sendMessage(User u, ImReqSendimmessage req) throws Exception {
        ImRspSendimmessage rsp = new ImRspSendimmessage();
        rsp.setToId(req.getToId());
        rsp.setMsgId(req.getMsgId());
        User to = user(req.getToId());
        if (to == null) {
            rsp.setRetcode(UNKNOWN_USER);
        } else if (listed(to.seed.optJSONArray("blacklist"), u.id)) {
            rsp.setRetcode(DENIED);
        } else {
            Msg m = deliver(u, to, req.getMsgId(), req.getType(), req.getNickName(), req.getMessage());
            rsp.setSendTime((int) (m.time / 1000));
            rsp.setSendTimeMillis(m.time);
        }
        return rsp.packData();
    }

    Msg deliver(User from, User to, long uuid, int type, String nick, byte[] data) {
        Msg m = new Msg();
        m.uuid = uuid;
        m.from = from.id;
        m.to = to.id;
        m.nick = nick == null || nick.length() == 0 ? from.nick : nick;
        m.type = type;
        m.data = data;
        m.time = System.currentTimeMillis();
        history.add(m);
        ImNtfImmessage ntf = new ImNtfImmessage();
        ntf.setMsgFromId(longId(from.id));
        ntf.setMsgToId(longId(to.id));
        ntf.setMsgId(m.uuid);
        ntf.setSendTime((int) (m.time / 1000));
        ntf.setSendTimeMillis(m.time);
        ntf.setNickName(m.nick);
        ntf.setMessage(m.data);
        boolean pushed = false;
        for (Conn c : online.values()) {
            if (c.user == to) {
                c.send(ImNtfImmessage.CMD_ID, 0, 0, ntf.packData());
                pushed = true;
            }
        }
        if (!pushed) {
            synchronized (offline) {
                List<Msg> kept = offline.get(to.id);
                if (kept == null) {
                    offline.put(to.id, kept = new ArrayList<Msg>());
                }
                kept.add(m);
            }
        }
        return m;
    }

    /** "sendTribeMsg": stored for the tribe's roaming; refused (21) when the sender is no member. */
    byte[] tribe(User u, ImReqTribe req) throws Exception {
        ImRspTribe rsp = new ImRspTribe();
        JSONObject data = new JSONObject(req.getReqData());
        JSONObject t = tribes.get(data.optLong("tid"));
        if (!"sendTribeMsg".equals(req.getOperation()) || t == null) {
            rsp.setRetcode(UNKNOWN_USER);
        } else if (!listed(t.optJSONArray("members"), u.id)) {
            rsp.setRetcode(DENIED);
        } else {
            Msg m = new Msg();
            m.uuid = data.getLong("uuid");
            m.tid = t.getLong("id");
            m.from = u.id;
            m.nick = data.optString("nick", u.nick);
            m.type = data.optInt("type");
            m.data = Base64.getDecoder().decode(data.getString("data"));
            m.time = System.currentTimeMillis();
            history.add(m);
            JSONObject answer = new JSONObject();
            answer.put("sendTime", m.time / 1000);
            answer.put("sendTimeMillsecond", m.time);
            rsp.setRspData(answer.toString());
        }
        return rsp.packData();
    }

    static boolean listed(JSONArray ids, String shortId) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (shortId(ids.optString(i)).equals(shortId)) {
                return true;
            }
        }
        return false;
    }

    /** The JSON site applications: profiles, settings, read marks and times, auto reply, client logs, cloud commands. */
    JSONObject siteApp(User u, String app, String reqData) throws Exception {
        JSONObject rsp = new JSONObject();
        if ("clientdata".equals(app)) {
            clientLogs.add(u.id + " " + reqData);
            return rsp.put("code", 0).put("message", "");
        }
        JSONObject req = new JSONObject(reqData);
        String method = "cloud".equals(app) ? "cloud" + req.optInt("cmd") : req.optString("method");
        if ("getprofile".equals(method)) {
            JSONArray ids = req.getJSONObject("request").getJSONArray("userids");
            JSONArray fields = req.getJSONObject("request").optJSONArray("fields");
            JSONArray out = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                User p = user(ids.getString(i));
                if (p != null) {
                    JSONObject all = profile(p);
                    JSONObject o = new JSONObject().put("userid", all.get("userid"));
                    for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (fields == null || listed(fields, k)) {
                            o.put(k, all.get(k));
                        }
                    }
                    out.put(o);
                }
            }
            return rsp.put("code", 200).put("users", out);
        } else if ("getsetting".equals(method)) {
            return settings(u, req.getString("type"), req.optJSONArray("keys"));
        } else if ("setmsgread".equals(method)) {
            JSONArray msgs = req.getJSONArray("msgs");
            for (int i = 0; i < msgs.length(); i++) {
                long uuid = msgs.getJSONObject(i).getLong("uuid");
                readers.putIfAbsent(uuid, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
                readers.get(uuid).add(u.id);
            }
            return rsp.put("code", 0).put("message", "");
        } else if ("getreadtimes".equals(method)) {
            // per contact: the time (s) of the last message between the two that the server holds
            JSONArray contacts = req.getJSONArray("contacts"), out = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                long last = 0;
                synchronized (history) {
                    for (Msg m : history) {
                        if (between(m, u.id, shortId(contacts.getString(i)))) {
                            last = Math.max(last, m.time);
                        }
                    }
                }
                out.put(new JSONObject().put("contactId", contacts.getString(i)).put("lastMsgTime", last / 1000));
            }
            return rsp.put("code", 0).put("readtimes", out);
        } else if ("autoreply".equals(method)) {
            User from = user(req.getString("fromId"));
            User to = user(req.getString("toId"));
            JSONObject extra = to == null ? null : to.seed.optJSONObject("settings") == null ? null
                    : to.seed.optJSONObject("settings").optJSONObject("extra");
            String text = extra == null ? "" : extra.optString("autoReply");
            if (from == null || text.length() == 0) {
                return rsp.put("code", 1).put("message", "no auto reply");
            }
            MsgItem item = new MsgItem();
            item.setSubType((byte) 0);
            item.setData(text.getBytes(UTF8));
            ArrayList<MsgItem> items = new ArrayList<MsgItem>();
            items.add(item);
            MessageBody body = new MessageBody();
            body.setMessageList(items);
            deliver(to, from, UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 0, to.nick, body.packData());
            return rsp.put("code", 0).put("message", "");
        } else if ("cloud4103".equals(method)) {
            JSONArray uids = req.getJSONObject("params").optJSONArray("uids");
            if (uids == null || uids.length() == 0) {
                return rsp.put("code", 1).put("message", "no uids");
            }
            hiddenRecent.putIfAbsent(u.id, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
            for (int i = 0; i < uids.length(); i++) {
                hiddenRecent.get(u.id).add(shortId(new String(Base64.getDecoder().decode(uids.getString(i)), UTF8)));
            }
            return rsp.put("code", 0).put("message", "");
        }
        return rsp.put("code", 404).put("message", "unknown method " + method);
    }

    JSONObject profile(User p) throws JSONException {
        JSONObject pr = p.seed.optJSONObject("profile");
        return new JSONObject().put("userid", longId(p.id)).put("nickname", p.nick)
                .put("email", pr == null ? "" : pr.optString("email")).put("phone", pr == null ? "" : pr.optString("phone"))
                .put("extra", pr == null ? "" : pr.optString("extra")).put("avatar", pr == null ? "" : pr.optString("avatar"));
    }

    /** Settings of one type ("all": every part), limited to keys when given. */
    JSONObject settings(User u, String type, JSONArray keys) throws JSONException {
        JSONObject all = u.seed.optJSONObject("settings");
        JSONObject rsp = new JSONObject().put("code", 0).put("message", "");
        for (String part : new String[]{"common", "extra", "tribe", "peer", "plugin"}) {
            if (!"all".equals(type) && !part.equals(type)) {
                continue;
            }
            Object v = all == null ? null : all.opt(part);
            if (v instanceof JSONObject && keys != null) {
                JSONObject src = (JSONObject) v, dst = new JSONObject();
                for (int i = 0; i < keys.length(); i++) {
                    if (src.has(keys.getString(i))) {
                        dst.put(keys.getString(i), src.get(keys.getString(i)));
                    }
                }
                v = dst;
            } else if (v instanceof JSONArray && keys != null) {
                JSONArray src = (JSONArray) v, dst = new JSONArray();
                for (int i = 0; i < src.length(); i++) {
                    JSONObject o = src.getJSONObject(i);
                    String key = o.has("tid") ? o.getString("tid") : o.has("nick") ? o.getString("nick") : o.optString("id");
                    for (int j = 0; j < keys.length(); j++) {
                        if (key.equals(keys.getString(j)) || shortId(key).equals(shortId(keys.getString(j)))) {
                            dst.put(o);
                            break;
                        }
                    }
                }
                v = dst;
            }
            if (v == null) {
                v = ("common".equals(part) || "extra".equals(part)) ? new JSONObject() : new JSONArray();
            }
            rsp.put(part, v);
        }
        return rsp;
    }

    // ---------------------------------------------------------------- http

    void serveHttp(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/file/")) {
                out = files.get(path.substring(6));
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                }
            } else {
                out = httpJson(path, q, readAll(ex.getRequestBody())).toString().getBytes(UTF8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(UTF8);
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    JSONObject httpJson(String path, Map<String, String> q, byte[] body) throws Exception {
        JSONObject rsp = new JSONObject();
        if ("/token".equals(path)) {
            User u = user(q.get("nick"));
            if (u == null || !u.password.equals(q.get("password"))) {
                return rsp.put("code", 1).put("message", "wrong user or password");
            }
            return rsp.put("code", 0).put("token", u.token);
        } else if ("/config".equals(path)) {
            return seed.optJSONObject("config") == null ? rsp : seed.getJSONObject("config");
        } else if ("/getapprule".equals(path)) {
            JSONObject keys = seed.optJSONObject("appkeys");
            String p = keys == null ? null : keys.optString(q.get("appkey"), null);
            return rsp.put("prefix", p == null ? prefix : p);
        } else if ("/upload".equals(path)) {
            String id = fileIds.incrementAndGet() + "-" + q.getOrDefault("name", "file");
            files.put(id, body);
            return rsp.put("code", 0).put("url", Wire.httpBase() + "/file/" + id);
        }
        JSONObject shop = Goods.answer(seed, path, q);
        if (shop != null) {
            return shop;
        }
        String uid = q.get("token") == null ? null : cloudTokens.get(q.get("token"));
        User u = user(q.get("account"));
        if (u == null || !u.id.equals(uid)) {
            return rsp.put("code", 5).put("message", "auth invalid");
        }
        if ("/profiles".equals(path)) {
            JSONArray out = new JSONArray();
            for (String id : q.getOrDefault("ids", "").split(",")) {
                User p = user(id);
                if (p != null) {
                    out.put(profile(p));
                }
            }
            return rsp.put("code", 0).put("users", out);
        } else if ("/roam/tribeatcount".equals(path)) {
            JSONObject t = tribes.get(Long.parseLong(q.get("tid")));
            int others = t == null ? 0 : t.getJSONArray("members").length() - 1;
            JSONArray msgs = new JSONArray(new String(body, UTF8)), out = new JSONArray();
            for (int i = 0; i < msgs.length(); i++) {
                String author = shortId(msgs.getJSONArray(i).getString(0));
                long uuid = msgs.getJSONArray(i).getLong(1);
                Set<String> r = readers.containsKey(uuid) ? readers.get(uuid) : new HashSet<String>();
                int read = author.equals(u.id) ? r.size() : (r.contains(u.id) ? 1 : 0);
                int unread = author.equals(u.id) ? Math.max(0, others - read) : 1 - read;
                out.put(new JSONObject().put("uuid", uuid).put("read", read).put("unread", unread));
            }
            return rsp.put("result", new JSONObject().put("msgs", out));
        } else if (path.startsWith("/roam/")) {
            return roam(u, path.substring(6), q);
        }
        return rsp.put("code", 404).put("message", "unknown " + path);
    }

    /** A page of roaming messages in [start, end] (s), newest first, continued after nextKey ("time_uuid"). */
    JSONObject roam(User u, String kind, Map<String, String> q) throws Exception {
        JSONObject rsp = new JSONObject();
        if (!u.roaming) {
            return rsp.put("code", 4).put("message", "roaming off");
        }
        long start = Long.parseLong(q.get("start")), end = Long.parseLong(q.get("end"));
        long window = System.currentTimeMillis() / 1000 - Integer.getInteger("imstandin.cacheDays", 30) * 86400L;
        if (Math.max(start, end) < window) {
            return rsp.put("code", 6).put("message", "outside the server's cache");
        }
        long from = Math.min(start, end) * 1000, to = Math.max(start, end) * 1000 + 999;
        String peer = shortId(q.get("peer"));
        long tid = q.containsKey("tid") ? Long.parseLong(q.get("tid")) : 0;
        JSONObject tribe = tribes.get(tid);
        if (!"p2p".equals(kind) && (tribe == null || !listed(tribe.optJSONArray("members"), u.id))) {
            return rsp.put("code", 5).put("message", "not a member");
        }
        List<Msg> found = new ArrayList<Msg>();
        synchronized (history) {
            for (Msg m : history) {
                boolean mine = "p2p".equals(kind)
                        ? between(m, u.id, peer)
                        : m.to == null && m.tid == tid && ("tribe".equals(kind) || mentions(m, u));
                if (mine && m.time >= from && m.time <= to) {
                    found.add(m);
                }
            }
        }
        Collections.reverse(found);
        String nextKey = q.getOrDefault("nextKey", "");
        int i = 0;
        if (nextKey.length() > 0) {
            while (i < found.size() && !(found.get(i).time + "_" + found.get(i).uuid).equals(nextKey)) {
                i++;
            }
            i++;
        }
        int count = Math.max(1, Integer.parseInt(q.getOrDefault("count", "20")));
        JSONArray out = new JSONArray();
        Msg last = null;
        for (; i < found.size() && out.length() < count; i++) {
            Msg m = found.get(i);
            out.put(new JSONObject().put("uuid", m.uuid).put("from", longId(m.from)).put("nick", m.nick)
                    .put("to", m.to == null ? "" : longId(m.to)).put("time", m.time).put("type", m.type)
                    .put("data", Base64.getEncoder().encodeToString(m.data)));
            last = m;
        }
        return rsp.put("code", 0).put("msgs", out).put("nextKey", i < found.size() && last != null ? last.time + "_" + last.uuid : "");
    }

    /** A P2P message between the users a and b (short ids), either way. */
    static boolean between(Msg m, String a, String b) {
        return m.to != null && ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a)));
    }

    /** A tribe message @s the user when one of its text items names "@" + the user's nick or id. */
    static boolean mentions(Msg m, User u) {
        MessageBody body = new MessageBody();
        if (m.type != 0 || body.unpackData(m.data) != 0) {
            return false;
        }
        for (MsgItem item : body.getMessageList()) {
            String text = item.getData() == null ? "" : new String(item.getData(), UTF8);
            if (item.getSubType() == 0 && (text.contains("@" + u.nick) || text.contains("@" + u.id))) {
                return true;
            }
        }
        return false;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }
}

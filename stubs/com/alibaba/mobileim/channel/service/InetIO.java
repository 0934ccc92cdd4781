// Stand-in for the JNI face of the native IM transport library (absent): it carries login and every
// request over a loopback TCP socket to the IM server stand-in (standin.ImServer) and hands answers
// and server pushes back to the Java side, as the native library does: answers to the request's
// IWxCallback (onSuccess(byte[] body) or onError(code, info)), session events to the login's
// ILoginCallback, pushes to the login's IPushReceiver. Settings: see standin.Wire.
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Wire;

public class InetIO {

    public static final int CMD_LOGIN = 0x1000003;
    public static final int CMD_LOGOFF = 0x1000007;
    public static final int NTF_FORCE_DISCONNECT = 0x1020005;
    /** Error code when there is no connection to the server or it did not answer in time. */
    public static final int NET_FAIL = -10;

    /** Receives the server's pushes of one session (on the session's reader thread, in order). */
    public interface IPushReceiver {
        void onPush(String account, int cmdId, byte[] body);
    }

    private static final InetIO INSTANCE = new InetIO();

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final AtomicInteger seqs = new AtomicInteger(1);
    private final ExecutorService worker = Executors.newCachedThreadPool(daemon("InetIO"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("InetIO-timer"));
    private volatile int foreground = 1;
    private volatile String channelNo = "";
    private volatile int xpushEnable;

    public static InetIO getInstance() {
        return INSTANCE;
    }

    /**
     * Signs the account in (asynchronously) on a new connection, as a phone (Wire.PHONE). An earlier
     * phone session of the account is left to the server, which ends it with a forced disconnect (-3) as for any other client. Ends in cb.onServerAddressNotify(json) + cb.onLoginSuccess(tbId, uid), or cb.onFail(code):
     * 2 wrong token, NET_FAIL no server. Once signed in, a lost connection is signed in again
     * (onLogining, onReLoginSuccess) until logout or a forced disconnect (onForceDisconnect, -3).
     * A session of the account on another platform (PC) signing in or out comes to
     * cb.onOtherPlatformLoginStateChange.
     */
    public void login(final String account, String token, String appKey, int pwdType, int appId, int timeoutS,
                      ILoginCallback cb, IPushReceiver receiver) {
        final Session s = new Session(account, token, appKey, pwdType, appId, timeoutS, cb, receiver);
        sessions.put(account, s);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                s.signIn(false);
            }
        });
    }

    /** Signs the account out and closes its connection; ends in onLogout. */
    public void logout(String account) {
        Session s = sessions.remove(account);
        if (s != null) {
            s.closed = true; // before the server's close of the socket reaches the reader
            s.send(CMD_LOGOFF, 0, null);
            s.close(false);
            s.loginCallback.onLogout();
        }
    }

    /**
     * Sends a request of the signed-in account. The answer body goes to cb.onSuccess(byte[]); no
     * session, a lost connection or no answer within timeoutS give cb.onError(NET_FAIL, ...), an
     * error of the server cb.onError(code, ""). Without cb the answer is dropped.
     */
    public void asyncCall(String account, int cmdId, byte[] body, int timeoutS, int appId, int bizId, int flag,
                          final IWxCallback cb) {
        Session s = sessions.get(account);
        if (s == null || !s.online) {
            fail(cb, "not connected");
            return;
        }
        s.call(cmdId, body, timeoutS, cb);
    }

    /** 1 when the app is in the foreground; sent to the server with the next sign-in. */
    public void java_nSetForeground(int foreground) {
        this.foreground = foreground;
    }

    /** Channel number of the push service; sent to the server with the next sign-in. */
    public void java_nsetChannelNo(String channelNo) {
        this.channelNo = channelNo == null ? "" : channelNo;
    }

    /** Whether messages may also come through the push service; sent with the next sign-in. */
    public void notifyXPushEnableWrapper(int status) {
        this.xpushEnable = status;
    }

    private void fail(final IWxCallback cb, final String info) {
        if (cb != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    cb.onError(NET_FAIL, info);
                }
            });
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private class Pending {
        final IWxCallback cb;
        ScheduledFuture<?> timeout;

        Pending(IWxCallback cb) {
            this.cb = cb;
        }
    }

    private class Session {
        final String account, token, appKey;
        final int pwdType, appId, timeoutS;
        final ILoginCallback loginCallback;
        final IPushReceiver receiver;
        final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
        volatile Socket socket;
        volatile DataOutputStream out;
        volatile boolean online;
        volatile boolean closed;

        Session(String account, String token, String appKey, int pwdType, int appId, int timeoutS,
                ILoginCallback cb, IPushReceiver receiver) {
            this.account = account;
            this.token = token;
            this.appKey = appKey;
            this.pwdType = pwdType;
            this.appId = appId;
            this.timeoutS = timeoutS;
            this.loginCallback = cb;
            this.receiver = receiver;
        }

        /** Connects and signs in; returns false when the server could not be reached. */
        boolean signIn(boolean again) {
            try {
                Socket sock = new Socket();
                socket = sock;
                sock.connect(new InetSocketAddress(Wire.host(), Wire.port()), timeoutS * 1000);
                out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                Wire.write(out, CMD_LOGIN, 0, 0, new Wire.Fields().pack(account, token, appKey,
                        String.valueOf(pwdType), String.valueOf(appId), String.valueOf(foreground), channelNo,
                        String.valueOf(xpushEnable), String.valueOf(Wire.PHONE)));
                sock.setSoTimeout(timeoutS * 1000);
                Wire.Frame answer = Wire.read(in);
                sock.setSoTimeout(0);
                if (answer.code != 0) {
                    close(false);
                    sessions.remove(account, this);
                    loginCallback.onFail(answer.code);
                    return true;
                }
                String[] f = new Wire.Fields().unpack(answer.body);
                online = true;
                startReader(in);
                loginCallback.onServerAddressNotify(f[2]);
                if (again) {
                    loginCallback.onReLoginSuccess();
                } else {
                    loginCallback.onLoginSuccess(f[0], f[1]);
                }
                return true;
            } catch (Exception e) {
                close(again);
                if (!again) {
                    sessions.remove(account, this);
                    loginCallback.onFail(NET_FAIL);
                }
                return false;
            }
        }

        void startReader(final DataInputStream in) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Wire.Frame f = Wire.read(in);
                            if (f.cmdId == NTF_FORCE_DISCONNECT) {
                                String[] v = new Wire.Fields().unpack(f.body);
                                close(false);
                                sessions.remove(account, Session.this);
                                loginCallback.onForceDisconnect((byte) f.code, v[0], "");
                                return;
                            }
                            if (f.cmdId == Wire.NTF_OTHER_PLATFORM) {
                                String[] v = new Wire.Fields().unpack(f.body);
                                loginCallback.onOtherPlatformLoginStateChange(Integer.parseInt(v[0]),
                                        Integer.parseInt(v[1]), Integer.parseInt(v[2]));
                                continue;
                            }
                            if (f.seq != 0) {
                                answer(f);
                            } else if (receiver != null) {
                                receiver.onPush(account, f.cmdId, f.body);
                            }
                        }
                    } catch (Exception e) {
                        connectionLost();
                    }
                }
            }, "InetIO-" + account);
            t.setDaemon(true);
            t.start();
        }

        void answer(Wire.Frame f) {
            final Pending p = pending.remove(f.seq);
            if (p == null) {
                return;
            }
            if (p.timeout != null) {
                p.timeout.cancel(false);
            }
            if (p.cb == null) {
                return;
            }
            final int code = f.code;
            final byte[] body = f.body;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (code == 0) {
                        p.cb.onSuccess(body);
                    } else {
                        p.cb.onError(code, "");
                    }
                }
            });
        }

        void call(int cmdId, byte[] body, int timeoutS, IWxCallback cb) {
            final int seq = seqs.getAndIncrement();
            final Pending p = new Pending(cb);
            pending.put(seq, p);
            p.timeout = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    if (pending.remove(seq) != null && p.cb != null) {
                        p.cb.onError(NET_FAIL, "timeout");
                    }
                }
            }, timeoutS > 0 ? timeoutS : 10, TimeUnit.SECONDS);
            if (!send(cmdId, seq, body) && pending.remove(seq) != null) {
                p.timeout.cancel(false);
                fail(cb, "not connected");
            }
        }

        boolean send(int cmdId, int seq, byte[] body) {
            DataOutputStream o = out;
            if (o == null) {
                return false;
            }
            try {
                Wire.write(o, cmdId, seq, 0, body);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close(boolean keepSession) {
            online = false;
            closed = !keepSession;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            out = null;
            List<Pending> left = new ArrayList<Pending>(pending.values());
            pending.clear();
            for (Pending p : left) {
                if (p.timeout != null) {
                    p.timeout.cancel(false);
                }
                fail(p.cb, "connection closed");
            }
        }

        /** The socket broke while signed in: sign in again until it works or the session ends. */
        void connectionLost() {
            if (closed) {
                return;
            }
            close(true);
            loginCallback.onLogining();
            retryLater();
        }

        void retryLater() {
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed && sessions.get(account) == Session.this && !signIn(true)) {
                                retryLater();
                            }
                        }
                    });
                }
            }, Integer.getInteger("imstandin.reconnectMs", 2000), TimeUnit.MILLISECONDS);
        }
    }
}

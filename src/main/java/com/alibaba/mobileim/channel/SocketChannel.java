/*
 * Wraps InetIO's asynchronous calls. Each request method fills a protocol bean, or a JSON string
 * for a site application, packs it and hands it to call(); call's wrapper unpacks the answer into
 * a fresh response bean and reports success or error. Login registers the account and a session
 * identity object in two concurrent maps, which the login callbacks, onPush and endSession all
 * consult. Pushes arrive at onPush because login passes this object to InetIO; they become
 * MessageItems for the account's listener. An offline fetch follows login and every re-login.
 */
package com.alibaba.mobileim.channel;

import android.util.Base64;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.mimsc.CascReqSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.IChannelListener;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.service.MsgConverter;
import com.alibaba.mobileim.channel.service.OfflineMsgMgr;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TrafficMonitor;

/**
 * The IM socket channel: signs accounts in through the transport (InetIO), sends every request as
 * its protocol bean and hands the decoded answer bean to the caller's IWxCallback, and turns the
 * server's pushes into MessageItems for the account's IChannelListener. Requests that answer with
 * JSON go to a site application of the server (CascReqSiteApp, answered by a CascRspSiteApp).
 */
public class SocketChannel implements InetIO.IPushReceiver {
    private static final String TAG = "SocketChannel";
    private static final SocketChannel INSTANCE = new SocketChannel();

    /** Signed-in accounts by their full id, for the pushes. */
    private final Map<String, EgoAccount> accounts = new ConcurrentHashMap<String, EgoAccount>();
    /** The current login session of each signed-in account. */
    private final Map<String, Object> sessions = new ConcurrentHashMap<String, Object>();
    /**
     * Source of request ids for offline handling and pushes; the first id is "1".
     */
    private final AtomicInteger reqIds = new AtomicInteger();

    public static SocketChannel getInstance() {
        return INSTANCE;
    }

    /**
     * Signs ego in with its token (pwdType: the kind of token, YWPwdType ordinal). Before
     * onLoginSuccess the server's session values are set on ego (server time, roaming open time,
     * cloud key and token) and the HTTP service address on HttpChannel; after it the offline
     * messages are fetched and handed to ego.mChannelListener, as every later push is. Failures end
     * in loginCallback.onFail (2 wrong token, -10 no server); a second sign-in of the same user on
     * the same platform (another EgoAccount of the user, here or in another phone client) ends this
     * one with onForceDisconnect(-3, ...), one on another platform (PC) signing in or out comes to
     * onOtherPlatformLoginStateChange; a new login of the same ego replaces its session (the old one
     * ends with onLogout).
     */
    public void login(final EgoAccount ego, String token, String appKey, int pwdType, int timeoutS,
                      final ILoginCallback loginCallback) {
        // Only the same EgoAccount object signing in again is logged out first; a different object
        // for the same id simply replaces the map entries.
        if (accounts.get(ego.getAccount()) == ego) {
            InetIO.getInstance().logout(ego.getAccount());
        }
        // A fresh identity object for this login. The callbacks below capture it, so a late
        // onLogout or onFail from an older login finds a newer session in the map and leaves it
        // alone.
        final Object session = new Object();
        sessions.put(ego.getAccount(), session);
        accounts.put(ego.getAccount(), ego);
        TrafficMonitor.getInstance().requestBaseline();
        // Passing this as the push receiver makes InetIO deliver pushes to onPush.
        InetIO.getInstance().login(ego.getAccount(), token, appKey, pwdType, ego.mAppId, timeoutS, new ILoginCallback() {
            @Override
            public void onServerAddressNotify(String map) {
                try {
                    JSONObject json = new JSONObject(map);
                    // getLong throws when serverTime is missing, which skips the cloud and address
                    // settings below; the notice is still forwarded.
                    ego.setServerTime(json.getLong("serverTime"));
                    ego.setCloudOpenTime(json.optLong("cloudOpenTime"));
                    // optString gives "" for a missing key or token.
                    ego.setCloudSession(json.optString("cloudKey"), json.optString("cloudToken"));
                    // A missing http value sets null, leaving HttpChannel with only the system
                    // property as its base.
                    HttpChannel.getInstance().setServerAddress(json.optString("http", null));
                } catch (JSONException e) {
                    WxLog.w(TAG, "bad session values " + map, e);
                }
                loginCallback.onServerAddressNotify(map);
            }

            @Override
            public void onFail(int errorCode) {
                // Ends the session before telling the caller, so a login started from inside the
                // callback is not removed afterwards.
                endSession(ego, session);
                loginCallback.onFail(errorCode);
            }

            @Override
            public void onLoginSuccess(String TBID, String UID) {
                loginCallback.onLoginSuccess(TBID, UID);
                TrafficMonitor.getInstance().onLoginSuccess(TBID, UID);
                // The offline fetch starts only after the caller's success callback has returned.
                OfflineMsgMgr.reqOfflineMsg(ego);
            }

            @Override
            public void onVersionNotify(String quiek, String slient) {
                loginCallback.onVersionNotify(quiek, slient);
            }

            @Override
            public void onForceDisconnect(byte code, String reason, String timeOutTime) {
                // A kick-out ends this session before the caller hears of it, so onPush finds no
                // account and drops later pushes.
                endSession(ego, session);
                loginCallback.onForceDisconnect(code, reason, timeOutTime);
            }

            @Override
            public void onLogining() {
                loginCallback.onLogining();
            }

            @Override
            public void onReLoginSuccess() {
                loginCallback.onReLoginSuccess();
                // A reconnect fetches offline messages again.
                OfflineMsgMgr.reqOfflineMsg(ego);
            }

            @Override
            public void onLogout() {
                // If this arrives after a re-login of the same ego has stored its new session, the
                // identity check leaves the new one in place.
                endSession(ego, session);
                loginCallback.onLogout();
            }

            @Override
            public void onOtherPlatformLoginStateChange(int type, int terminalType, int onLineState) {
                loginCallback.onOtherPlatformLoginStateChange(type, terminalType, onLineState);
            }

            @Override
            public void onEServiceStatusUpdate(byte webEngineServiceType) {
                loginCallback.onEServiceStatusUpdate(webEngineServiceType);
            }
        }, this);
    }

    /** Signs ego out; the login's callback gets onLogout. */
    public void logout(EgoAccount ego) {
        // The maps are cleaned later, in the login's onLogout.
        InetIO.getInstance().logout(ego.getAccount());
    }

    /** Fetches the messages kept while the account was offline; they go to ego.mChannelListener. */
    public void getOfflineMessages(final EgoAccount ego, final IWxCallback callback) {
        final int bizId = WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue();
        JSONObject reqData = new JSONObject();
        try {
            // bizIds is sent as a string holding the single P2P biz id.
            reqData.put("bizIds", String.valueOf(bizId));
            reqData.put("domain", "tb,cn,en");
        } catch (JSONException e) {
            WxLog.e(TAG, "getOfflineMessages", e);
        }
        ImReqOfflinemsg req = new ImReqOfflinemsg();
        req.setOperation("get");
        req.setReqData(reqData.toString());
        // Made before the call so the handler gets the id of this fetch.
        final String reqId = newReqId();
        InetIO.getInstance().asyncCall(ego.getAccount(), ImReqOfflinemsg.CMD_ID, req.packData(), 10, ego.mAppId, bizId, 1,
                new IWxCallback() {
                    @Override
                    public void onSuccess(Object... result) {
                        // result[0] is the raw answer; parsing and delivery to the listener are
                        // left to OfflineMsgMgr.
                        OfflineMsgMgr.handleOfflineMsg(ego, ego.mChannelListener, (byte[]) result[0], bizId, reqId, false);
                        // callback may be null; it only learns whether the fetch succeeded.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(int code, String info) {
                        WxLog.w(TAG, "getOfflineMessages error " + code + " " + info);
                        if (callback != null) {
                            callback.onError(code, info);
                        }
                    }

                    // Progress of the offline fetch is not reported.
                    @Override
                    public void onProgress(int progress) {
                    }
                });
    }

    /** Request to the site application app; success: the CascRspSiteApp with its JSON answer. */
    public void reqCascSiteApp(EgoAccount ego, IWxCallback callback, String data, String mime, String app, int timeoutS) {
        CascReqSiteApp req = new CascReqSiteApp();
        req.setApp(app);
        req.setMime(mime);
        req.setReqData(data);
        // The retcode is checked, so a non-zero retcode arrives as onError with that code and an
        // empty message.
        call(ego, CascReqSiteApp.CMD_ID, req.packData(), timeoutS, new CascRspSiteApp(), true, callback);
    }

    /** Request to the server's default site application. */
    public void reqCascSiteApp(EgoAccount ego, IWxCallback callback, String data, String mime, int timeoutS) {
        // An empty app name selects the default application.
        reqCascSiteApp(ego, callback, data, mime, "", timeoutS);
    }

    /** Sends one P2P message to target; success: the ImRspSendimmessage with the server's send time. */
    public void sendP2PMessage(EgoAccount ego, IWxCallback callback, IMsg msg, String target, int timeoutS) {
        ImReqSendimmessage req = new ImReqSendimmessage();
        // The wire needs the TB id, while the packer below gets the id as the caller gave it.
        req.setToId(AccountUtils.hupanIdToTbId(target));
        req.setMsgId(msg.getMsgId());
        // Type is 80 for raw custom content (sub type 66 with custom sub type 1), else 0.
        req.setType(isRawCustom(msg) ? 80 : 0);
        req.setNickName(msg.getAuthorName());
        req.setMessage(SocketMsgPacker.getInstance().packMessage(msg, target));
        // The retcode is checked, so a refused send arrives as onError with the server's code.
        call(ego, ImReqSendimmessage.CMD_ID, req.packData(), timeoutS, new ImRspSendimmessage(), true, callback);
    }

    /** Sends one message to a tribe; success: the ImRspTribe (retcode 21: refused). */
    public void sendTribeMessage(EgoAccount ego, IWxCallback callback, long tribeId, MessageItem msg, int timeoutS) {
        JSONObject data = new JSONObject();
        try {
            data.put("tid", tribeId);
            data.put("uuid", msg.getMsgId());
            data.put("nick", msg.getAuthorName());
            data.put("type", isRawCustom(msg) ? 80 : 0);
            // The packed message travels base64 inside the JSON; NO_WRAP keeps it free of line
            // breaks.
            data.put("data", Base64.encodeToString(SocketMsgPacker.getInstance().packMessage(msg, String.valueOf(tribeId)),
                    Base64.NO_WRAP));
        } catch (JSONException e) {
            callback.onError(0, e.getMessage());
            return;
        }
        ImReqTribe req = new ImReqTribe();
        req.setOperation("sendTribeMsg");
        req.setReqData(data.toString());
        // The retcode is not checked, so a refusal such as 21 reaches onSuccess inside the
        // ImRspTribe.
        call(ego, ImReqTribe.CMD_ID, req.packData(), timeoutS, new ImRspTribe(), false, callback);
    }

    /** Marks received messages as read; success: CascRspSiteApp {"code":0}. */
    public void reqSetMsgReaded(EgoAccount ego, List<IMsg> msgs, IWxCallback callback) {
        JSONObject req = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (IMsg msg : msgs) {
                JSONObject m = new JSONObject();
                // Prefers the real message id: realMsgId 0 with msgId 55 sends 55, and realMsgId
                // 77 sends 77.
                m.put("uuid", msg.getRealMsgId() != 0 ? msg.getRealMsgId() : msg.getMsgId());
                m.put("from", AccountUtils.hupanIdToTbId(msg.getAuthorId()));
                m.put("time", msg.getTime());
                array.put(m);
            }
            req.put("method", "setmsgread");
            req.put("msgs", array);
        } catch (JSONException e) {
            callback.onError(0, e.getMessage());
            return;
        }
        // Uses a fixed 10-second timeout that callers cannot change.
        reqCascSiteApp(ego, callback, req.toString(), "application/json", "msgread", 10);
    }

    /** Asks the server for the auto reply of toId to fromId (it comes as a message from toId). */
    public void reqAutoReply(EgoAccount ego, IWxCallback callback, String serviceType, JSONObject data, String fromId,
                             String toId, int timeoutS) {
        JSONObject req = new JSONObject();
        try {
            req.put("method", "autoreply");
            req.put("serviceType", serviceType);
            req.put("data", data);
            req.put("fromId", AccountUtils.hupanIdToTbId(fromId));
            req.put("toId", AccountUtils.hupanIdToTbId(toId));
        } catch (JSONException e) {
            callback.onError(0, e.getMessage());
            return;
        }
        // Both ids are converted to TB ids for the server.
        reqCascSiteApp(ego, callback, req.toString(), "application/json", "autoreply", timeoutS);
    }

    /** The contact groups; success: the ImRspGetWwGroup (callers check retcode and timestamp). */
    public void getGroupList(EgoAccount ego, IWxCallback callback, long timestamp, int timeoutS) {
        ImReqGetWwGroup req = new ImReqGetWwGroup();
        req.setTimestamp((int) timestamp);
        // No retcode check here; the raw ImRspGetWwGroup goes to onSuccess.
        call(ego, ImReqGetWwGroup.CMD_ID, req.packData(), timeoutS, new ImRspGetWwGroup(), false, callback);
    }

    /** The contacts of all domains; success: the ImRspGetUnionContact (retcode 0 or -2). */
    public void getAllDomainContactList(EgoAccount ego, IWxCallback callback, long timestamp, int count, int timeoutS) {
        ImReqGetUnionContact req = new ImReqGetUnionContact();
        req.setTimestamp((int) timestamp);
        req.setCount(count);
        // Unchecked, so retcode -2 arrives at onSuccess as well as 0.
        call(ego, ImReqGetUnionContact.CMD_ID, req.packData(), timeoutS, new ImRspGetUnionContact(), false, callback);
    }

    /** One page of the blacklist; success: the CntRspGetblack. */
    public void getBlackList(EgoAccount ego, IWxCallback callback, int page, int pageSize, int maxCount, int timeoutS) {
        CntReqGetblack req = new CntReqGetblack();
        req.setPage(page);
        req.setPageSize(pageSize);
        req.setMaxCount(maxCount);
        // Checked, so a non-zero retcode becomes onError.
        call(ego, CntReqGetblack.CMD_ID, req.packData(), timeoutS, new CntRspGetblack(), true, callback);
    }

    /**
     * Personal settings of one type (all, common, extra, tribe, peer, plugin), limited to keys when
     * given; success: CascRspSiteApp {"code":0,"message":..,type:..}.
     */
    public void asyncGetSetting(EgoAccount ego, IWxCallback callback, String type, List<Object> keys, int flag) {
        JSONObject req = new JSONObject();
        try {
            req.put("method", "getsetting");
            req.put("type", type);
            req.put("flag", flag);
            // Without keys, no keys member is sent; an empty list sends an empty array.
            if (keys != null) {
                JSONArray array = new JSONArray();
                for (Object key : keys) {
                    array.put(key);
                }
                req.put("keys", array);
            }
        } catch (JSONException e) {
            callback.onError(0, e.getMessage());
            return;
        }
        reqCascSiteApp(ego, callback, req.toString(), "application/json", "setting", 10);
    }

    /** A push of the server for account: a P2P message goes to the account's IChannelListener. */
    @Override
    public void onPush(String account, int cmdId, byte[] body) {
        // An account that is not signed in, or one without a listener, has its pushes logged and
        // dropped.
        EgoAccount ego = accounts.get(account);
        IChannelListener listener = ego == null ? null : ego.mChannelListener;
        if (listener == null) {
            WxLog.w(TAG, "push 0x" + Integer.toHexString(cmdId) + " without listener for " + account);
            return;
        }
        // Only instant-message notices are handled; other command ids are logged and ignored.
        if (cmdId != ImNtfImmessage.CMD_ID) {
            WxLog.w(TAG, "push 0x" + Integer.toHexString(cmdId) + " not handled");
            return;
        }
        ImNtfImmessage ntf = new ImNtfImmessage();
        if (ntf.unpackData(body) != 0) {
            WxLog.w(TAG, "bad message push");
            return;
        }
        String fromId = AccountUtils.tbIdToHupanId(ntf.getMsgFromId());
        List<MessageItem> msgs;
        MessageBody msgBody = new MessageBody();
        // A body that MessageBody cannot unpack becomes one item of sub type 65360.
        if (msgBody.unpackData(ntf.getMessage()) == 0) {
            msgs = MsgConverter.getMessageFromMsgItemList(ego, ntf.getMsgId(), ntf.getSendTime(), fromId,
                    ntf.getNickName(), msgBody.getMessageList(), false, ntf);
        } else {
            // raw custom content (type 80), as the offline path takes it
            MessageItem msg = new MessageItem(ntf.getMsgId());
            msg.setSubType(65360);
            msg.setAuthorId(fromId);
            msg.setAuthorName(ntf.getNickName());
            msg.setMsgToId(ntf.getMsgToId());
            // The time uses the notice's seconds and the send time its milliseconds; the receiver
            // id is set as the notice gives it.
            msg.setTime(ntf.getSendTime());
            msg.setMsgSendTimeMillis(ntf.getSendTimeMillis());
            msg.setContent(new String(ntf.getMessage()));
            msgs = new ArrayList<MessageItem>();
            msgs.add(msg);
        }
        // Delivers one entry keyed by the sender, with a fresh request id.
        Map<String, List<MessageItem>> map = new HashMap<String, List<MessageItem>>();
        map.put(fromId, msgs);
        listener.onPushMessages(map, WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue(), newReqId(), true);
    }

    private void endSession(EgoAccount ego, Object session) {
        // Removes the session only if this login's session is still current, and then the account
        // only if the map still holds this same ego; a replaced session leaves both maps
        // untouched.
        if (sessions.remove(ego.getAccount(), session)) {
            accounts.remove(ego.getAccount(), ego);
        }
    }

    private static boolean isRawCustom(IMsg msg) {
        // Both must hold; sub type 66 with any other custom sub type is sent as type 0.
        return msg.getSubType() == 66 && msg.getCustomMsgSubType() == 1;
    }

    private String newReqId() {
        return String.valueOf(reqIds.incrementAndGet());
    }

    /**
     * Sends body as cmdId and decodes the answer into rsp, which goes to callback.onSuccess(rsp).
     * A bad answer, or a retcode other than 0 when checkRetcode, goes to onError.
     */
    private void call(EgoAccount ego, int cmdId, byte[] body, int timeoutS, final ItfPacker rsp,
                      final boolean checkRetcode, final IWxCallback callback) {
        InetIO.getInstance().asyncCall(ego.getAccount(), cmdId, body, timeoutS, ego.mAppId, 0, 0, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // Without a callback the answer is not even unpacked.
                if (callback == null) {
                    return;
                }
                // result[0] is the answer body; a non-zero unpack result is passed on as the error
                // code.
                int ret = rsp.unpackData((byte[]) result[0]);
                if (ret != 0) {
                    callback.onError(ret, "bad answer");
                    return;
                }
                int retcode = retcode(rsp);
                // For example, a CntRspGetblack with retcode 5 and checkRetcode true gives
                // onError(5, "").
                if (checkRetcode && retcode != 0) {
                    callback.onError(retcode, "");
                    return;
                }
                // Each request method creates a new bean, so answers never share one.
                callback.onSuccess(rsp);
            }

            @Override
            public void onError(int code, String info) {
                // Errors from InetIO pass through with their own code and text.
                if (callback != null) {
                    callback.onError(code, info);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        });
    }

    /**
     * Only three bean types expose a retcode here; any other returns 0, so checking it always
     * passes.
     */
    private static int retcode(ItfPacker rsp) {
        if (rsp instanceof CascRspSiteApp) {
            return ((CascRspSiteApp) rsp).getRetcode();
        } else if (rsp instanceof ImRspSendimmessage) {
            return ((ImRspSendimmessage) rsp).getRetcode();
        } else if (rsp instanceof CntRspGetblack) {
            return ((CntRspGetblack) rsp).getRetcode();
        }
        return 0;
    }
}

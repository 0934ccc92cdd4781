/*
 * Fetches offline messages and turns the server's reply into listener callbacks. reqOfflineMsg
 * sends the request through SocketChannel. The public handleOfflineMsg receives the packed reply
 * and passes it to the private parser. That parser checks the ImRspOfflinemsg packet and its JSON,
 * then calls unpackOfflineMsg. unpackOfflineMsg sorts each rsp_data entry by msgType into
 * per-sender message maps, plugin lists and a contact-operation map, pushes them to the context's
 * channel listener, and may send an "ackGet" through ackOfflineMsg. When the parser returns false,
 * the public method still notifies the passed listener with empty maps.
 */
package com.alibaba.mobileim.channel.service;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendList;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyContactOperate;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.itf.subscribemsg.NotifyMsg;
import com.alibaba.mobileim.channel.itf.subscribemsg.SubscribeMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.Base64;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.util.MsgArriveRateStatisticsManager;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.util.Base64Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SupportMessageHandler;
import unnamed.TribeOperationListener;

/**
 * Every member is static. The two public hook fields are the only mutable shared state, and
 * unpackOfflineMsg reads them for every batch it parses.
 */
public class OfflineMsgMgr {
    private static final String TAG = "OfflineMsgMgr";

    /**
     * Receives msgType 6 (tribe operation) entries. When it is null those entries are still parsed
     * as JSON but go nowhere, and ret2 stays false.
     */
    public static TribeOperationListener ixTribeInetPush = null;
    /**
     * Receives msgType 32 entries and writes them straight into allMsgMap. When it is null such
     * entries are dropped.
     */
    public static SupportMessageHandler ixDeviceMsgBProcesser = null;

    /**
     * 请求离线消息
     * 
     * @param ego
     */
    public static void reqOfflineMsg(EgoAccount ego) {
        WxLog.d(TAG, "reqOfflineMsg");
        // Only sends the request with a null second argument. Nothing is awaited or returned here.
        SocketChannel.getInstance().getOfflineMessages(ego, null);
    }

    /**
     * A false from the private parser covers many cases: null data or listener, unpack failure, a
     * non-zero retcode, an operation other than get/get2, a JSON error, or no listener call
     * accepting anything. In every one of these cases the passed listener still gets a callback
     * for strReqId, carrying empty maps.
     */
    public static void handleOfflineMsg(final WXContextDefault context, final IChannelListener listener,
            final byte[] reqdata, final int bizId, final String strReqId, final boolean bInTime) {

        // The private overload pushes through context.mChannelListener, while the fallback below
        // uses the listener argument; these two may be different objects.
        if (!handleOfflineMsg(context, reqdata, context.mAppId, bizId, strReqId, bInTime)) {

            if (listener != null) {
                boolean isPingback = false;
                // 如果是ping-back的离线Plugin报文推送，则按dingdong通知
                try {
                    // The same request bytes are re-read as a NotifyPlugin packet only to detect a
                    // ping-back. Any failure is caught, so isPingback stays false and the normal
                    // path runs.
                    NotifyPlugin notifyPlugin = new NotifyPlugin();
                    notifyPlugin.unpackData(reqdata);
                    int flag = notifyPlugin.getExtraFlag();

                    WxLog.d(TAG, "ImReqOfflinemsg flag:" + flag + ",dingdong:" + bInTime);
                    // Both conditions are needed: extraFlag 2 together with plugin id 1. For
                    // example, flag 2 with plugin id 3 is not a ping-back.
                    if (2 == flag && notifyPlugin.getPluginid() == 1) {
                        isPingback = true;
                    }
                } catch (Throwable e) {
                    WxLog.i(TAG, "NotifyPlugin unpackData err=" + e.getMessage() + " 确认so有这个协议？？");
                }

                // 给监听者推送空消息
                Map<String, List<MessageItem>> msgListMap = new HashMap<String, List<MessageItem>>();
                // A ping-back forces the dingdong argument to true. Otherwise the caller's bInTime
                // passes through, so flag 2 with plugin 1 and bInTime false still reports true.
                if (isPingback == true) {
                    listener.onPushMessages(msgListMap, bizId, strReqId, true);
                } else {
                    listener.onPushMessages(msgListMap, bizId, strReqId, bInTime);
                }
                Map<String, List<MessageItem>> msgMap = new HashMap<String, List<MessageItem>>();
                // The public-message callback gets its own empty map and the same effective
                // dingdong value, isPingback || bInTime.
                listener.onPushPublicMessages(msgMap, strReqId, isPingback || bInTime);
            } else {
                WxLog.d(TAG, "ImReqOfflinemsg coming listener is null");
            }

        } else {

            WxLog.d(TAG, "ImReqOfflinemsg handleOfflineMsg ret false");
        }

    }

    /**
     * 解析离线消息
     */
    private static boolean handleOfflineMsg(WXContextDefault context, final byte[] data, int appId, final int bizId,
            final String reqId, final boolean bDingDong) {
        WxLog.i(TAG, "enter handleOfflineMsg");
        IChannelListener listener = context.mChannelListener;
        // Without data or a channel listener nothing can be parsed or delivered, so the public
        // caller falls back to empty notifications.
        if (data == null || listener == null) {

            WxLog.w(TAG, "handleOfflineMsg, but data == null or channel listener == null.");
            return false;
        }

        ImRspOfflinemsg imRspOfflinmsg = new ImRspOfflinemsg();
        // Any non-zero unpack result counts as failure. The RuntimeException is never thrown; it
        // only gives the log line a stack trace.
        if (imRspOfflinmsg.unpackData(data) != 0) {
            WxLog.w(TAG, "ImRspOfflinemsg unpack fail", new RuntimeException());
            return false;
        }
        // Both conditions must hold: a zero packet retcode and a non-empty operation name.
        if (imRspOfflinmsg.getRetcode() == 0 && !TextUtils.isEmpty(imRspOfflinmsg.getOperations())) {
            // Only the "get" and "get2" operations with a non-empty rspData payload are parsed.
            // Anything else logs and ends in the false return below.
            if (("get".equals(imRspOfflinmsg.getOperations())
                    || "get2".equals(imRspOfflinmsg.getOperations()))
                    && !TextUtils.isEmpty(imRspOfflinmsg.getRspData())) {
                // 拆ImRspOfflinemsg包
                String data2 = imRspOfflinmsg.getRspData();
                try {
                    String decodeStr = data2;
                    JSONObject json = new JSONObject(decodeStr);
                    // The value is thrown away, but a missing or non-numeric leftCount raises
                    // JSONException, which makes the method return false.
                    json.getInt("leftCount");
                    // This server time is carried through unpackOfflineMsg and becomes the
                    // lastMsgTime sent in the ack.
                    long lastMsgTime = json.getLong("lastTime");
                    return unpackOfflineMsg(context, json, lastMsgTime, appId, bizId, reqId, bDingDong);
                } catch (JSONException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                } catch (Throwable e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            } else {
                WxLog.w(TAG, "unpackOfflineMsg not called");
            }

        } else {

            WxLog.w(TAG, "imRspOfflinmsg retcode fail" + imRspOfflinmsg.getRetcode() + "opreation"
                    + imRspOfflinmsg.getOperations(), new RuntimeException());
        }
        return false;
    }

    /**
     * 解析离线消息包中的data项
     */
    private static boolean unpackOfflineMsg(WXContextDefault context, JSONObject rspData, long newlastMsgTime,
            int appId, int bizId, final String reqId, final boolean bDingDong) {

        if (IMChannel.DEBUG) {
            WxLog.d(TAG, "unpackOfflineMsg" + rspData);
        }
        // The listener is read again from the context because this method is also the point where
        // all pushes happen.
        IChannelListener listener = context.mChannelListener;
        if (listener == null) {

            WxLog.w(TAG, "unpackOfflineMSg, but channel listener is null.");
            return false;

        }
        try {
            // This retcode sits inside the JSON payload and is separate from the packet retcode
            // already checked by the caller.
            int retCode = rspData.getInt("retcode");
            if (retCode != 0) {
                WxLog.w(TAG, "offline json ret=" + retCode);
                return false;
            }
            // A reply without rsp_data counts as handled: it returns true with no pushes and no
            // ack, so the public caller sends no fallback either.
            if (!rspData.has("rsp_data")) {
                if (IMChannel.DEBUG) {
                    WxLog.d(TAG + "@contact", "!rspData.has(\"rsp_data\")");
                }
                return true;
            } else {
                JSONArray offlineMsgInfoArray = rspData.getJSONArray("rsp_data");
                if (offlineMsgInfoArray != null) {
                    int offlineMsgCount = offlineMsgInfoArray.length();

                    if (IMChannel.DEBUG) {
                        WxLog.d(TAG, "offlineMsgCount = " + offlineMsgCount);
                    }
                    // LinkedHashMap keeps senders in the order they are first met. Because the
                    // loop runs backwards, that is the order of their last entries in the array.
                    Map<String, List<MessageItem>> allMsgMap = new LinkedHashMap<String, List<MessageItem>>();
                    Map<String, List<MessageItem>> publicMsgMap = new LinkedHashMap<String, List<MessageItem>>();
                    Map<String, List<MessageItem>> syncMsgMap = new LinkedHashMap<String, List<MessageItem>>();
                    /* 以plugin_msg类型推送的插件消息 */
                    List<NotifyPlugin> pluginList = new ArrayList<NotifyPlugin>();
                    /* 以operation_off_msg类型推送的运营消息 */
                    List<NotifyPlugin> operOffMsgList = new ArrayList<NotifyPlugin>();
                    /** 以system_msg类型推送的系统通知消息 */
                    List<NotifyPlugin> sysNotPluginList = new ArrayList<NotifyPlugin>();
                    Set<String> hupanContactList = new HashSet<String>();
                    List fridRecList = new ArrayList();
                    Map<String, NotifyContactOperate> notifyContactOperateMap = new HashMap<String, NotifyContactOperate>();
                    // ret2 holds the result of the latest tribe-hook call. It is used only when
                    // onPushMessages returns false.
                    boolean ret2 = false;
                    // One timestamp is shared by the whole batch. It is stored as the offline flag
                    // on message items and passed to the tribe hook.
                    long dbWriteTime = System.currentTimeMillis();
                    // Never changed in this method; it is passed as 0 to the arrival-rate
                    // statistics call.
                    int wwMessageToApp = 0;
                    // 只要有一条消息的bizId不是Biz_PAMSG_P2P，就不再ack
                    boolean isOffLine = true;
                    // 收到非旺旺单聊的消息或通知后置为0
                    int flag = 1;

                    // The array is read from its last index to its first. With three entries the
                    // order is 2, 1, 0, and list appends follow that order.
                    for (int i = offlineMsgCount - 1; i >= 0; i--) {
                        // Elements that are not JSON objects give null and are skipped without
                        // error.
                        JSONObject offlineMsgInfoJsonObject = offlineMsgInfoArray.optJSONObject(i);
                        if (offlineMsgInfoJsonObject != null) {
                            // data, loginId, gmtSend, msgType and msgId are required. A missing
                            // one throws JSONException out of the loop, which aborts the whole
                            // batch: nothing is pushed, no ack is sent, and the method returns
                            // false.
                            String data = offlineMsgInfoJsonObject.getString("data");
                            String nickName = null;
                            if (offlineMsgInfoJsonObject.has("nickname")) {
                                nickName = offlineMsgInfoJsonObject.getString("nickname");
                            }
                            String decodeNickName = null;
                            if (nickName != null) {
                                // The nickname is Base64-decoded into text and later used as the
                                // author name.
                                decodeNickName = new String(Base64.decode(nickName, 0));
                            }

                            if (offlineMsgInfoJsonObject.has("bizId")) {
                                // This overwrites the bizId parameter. After the loop it holds the
                                // value from the last entry processed that had a bizId, and that
                                // value is what gets pushed and acked.
                                bizId = offlineMsgInfoJsonObject.getInt("bizId");
                                if (WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue() != bizId) {
                                    isOffLine = false;
                                }

                            }

                            String loginId = offlineMsgInfoJsonObject.getString("loginId");
                            if (loginId != null) {
                                // The login id is Base64-decoded, then normalised by
                                // fetchDecodeLongUserId. Every branch keys its results on the
                                // normalised value.
                                loginId = Base64Util.fetchDecodeLongUserId(new String(Base64.decode(loginId,
                                        0)));
                            }

                            long gmtSend = offlineMsgInfoJsonObject.getLong("gmtSend");
                            int msgType = offlineMsgInfoJsonObject.getInt("msgType");
                            long msgId = offlineMsgInfoJsonObject.getLong("msgId");
                            JSONObject jsonObject = offlineMsgInfoJsonObject.optJSONObject("ext");

                            // Keeps only ext entries whose key and string value are both
                            // non-empty. The same map object is attached to every item built from
                            // this entry.
                            Map<String, String> ext = new HashMap<String, String>();
                            if (jsonObject != null) {
                                Iterator<String> it = jsonObject.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    if (!TextUtils.isEmpty(key)) {
                                        String value = jsonObject.optString(key);
                                        if (!TextUtils.isEmpty(value)) {
                                            ext.put(key, value);
                                        }
                                    }
                                }
                            }

                            // Type 17 is handled before the data is decoded, so a bad data field
                            // never skips it. Only an id and timestamps are kept. These items go
                            // to syncMsgMap, never into allMsgMap.
                            if (msgType == 17) {
                                // 把离线同步消息放到一个特殊消息里面，当做单独的一个集合

                                String fromId = AccountUtils.tbIdToHupanId(loginId);

                                List<MessageItem> tmpActiveMsgList = syncMsgMap.get(fromId);
                                List<MessageItem> msgList = new ArrayList<MessageItem>();
                                MessageItem msg = new MessageItem(msgId);
                                msg.setTime(gmtSend / 1000);
                                msg.setMsgSendTimeMillis(gmtSend);
                                msg.setOfflineMsgFlag(dbWriteTime);
                                msgList.add(msg);
                                // If this sender already has a list, the new item is appended to
                                // it; otherwise the one-item list becomes the sender's entry.
                                if (tmpActiveMsgList != null) {
                                    tmpActiveMsgList.addAll(msgList);
                                } else {
                                    syncMsgMap.put(fromId, msgList);
                                }

                                continue;
                            }
                            byte[] afterBase64DecodeData = null;
                            try {
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG + "@contact", "in rsp_data, data = " + data);
                                }
                                // Only IllegalArgumentException from the decoder is caught, and it
                                // skips just this entry.
                                afterBase64DecodeData = Base64.decode(data, 0);
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG + "@contact", "in rsp_data, afterBase64DecodeData = "
                                            + afterBase64DecodeData);
                                }

                            } catch (IllegalArgumentException ex) {
                                WxLog.e("WxException", ex.getMessage(), ex);
                                continue;
                            }

                            WxLog.d(TAG, "msgType" + msgType);
                            // Type 80 stores the decoded bytes as text content in one item and
                            // merges it into allMsgMap per sender. It does not clear flag.
                            if (msgType == 80) {
                                String s = new String(afterBase64DecodeData);
                                String fromId = AccountUtils.tbIdToHupanId(loginId);
                                MessageItem msg = new MessageItem();
                                msg.setAuthorId(fromId);
                                msg.setSubType(65360);
                                msg.setAuthorName(decodeNickName);
                                msg.setTime(gmtSend / 1000);
                                msg.setMsgSendTimeMillis(gmtSend);
                                msg.setMsgExInfo(ext);
                                msg.setMsgId(msgId);
                                msg.setContent(s);
                                List<MessageItem> msgList = new ArrayList<MessageItem>();
                                msgList.add(msg);
                                List<MessageItem> tmpActiveMsgList = allMsgMap.get(fromId);
                                if (tmpActiveMsgList != null) {
                                    tmpActiveMsgList.addAll(msgList);
                                } else {
                                    allMsgMap.put(fromId, msgList);
                                }
                            } else if (msgType == 16 || msgType == 0) {
                                String fromId = AccountUtils.tbIdToHupanId(loginId);
                                MessageBody body = new MessageBody();
                                body.unpackData(afterBase64DecodeData);
                                List<MessageItem> msg_list = MsgConverter.getMessageFromMsgItemList(context, msgId, gmtSend
                                        / 1000, fromId, decodeNickName, body.getMessageList(), true, null);
                                for (MessageItem msg : msg_list) {
                                    msg.setMsgSendTimeMillis(gmtSend);
                                    msg.setIsOffline(true);
                                    msg.setMsgExInfo(ext);
                                    msg.setOfflineMsgFlag(dbWriteTime);
                                    // One item whose subtype is not WW P2P is enough to clear
                                    // flag, and flag stays 0 for the rest of the batch.
                                    if (flag == 1 && !ChannelStrategy.isBiz_WW_P2P(msg.getSubType())) {
                                        flag = 0;
                                    }
                                }

                                // The statistics call sees the items after their offline marks are
                                // set but before they are merged per sender.
                                MsgArriveRateStatisticsManager.getInstance().monitorMsgArriveToApp(msg_list, context, wwMessageToApp);
                                List<MessageItem> tmpActiveMsgList = allMsgMap.get(fromId);

                                if (tmpActiveMsgList != null) {
                                    tmpActiveMsgList.addAll(msg_list);
                                } else {
                                    allMsgMap.put(fromId, msg_list);
                                }

                            } else if (msgType == 21) {
                                // 子模板消息
                                NotifyPlugin pluginMsg=SubscribeMsg.toNotifyPlugin(new String(afterBase64DecodeData));
                                String pluginMsgId=AccountUtils.getSubMsgID(loginId);
                                int submsgId;
                                try {
                                    submsgId=Integer.parseInt(pluginMsgId);
                                } catch (NumberFormatException e) {
                                    WxLog.e(TAG, "received a bad format submsg.");
                                    // A non-numeric id skips only this element; the loop moves
                                    // on to the next.
                                    continue;
                                }
                                // gmtSend is in milliseconds, so dividing by 1000 gives seconds
                                // before the int cast.
                                pluginMsg.setNotifyTime((int)(gmtSend/1000));
                                if(submsgId==0){
                                    pluginMsg.setPluginid(submsgId);
                                    if(operOffMsgList!=null)operOffMsgList.add(pluginMsg);
                                }else{
                                    pluginMsg.setPluginid(SubscribeMsg.getLocalSubmsgId(submsgId));
                                    if(pluginList!=null)pluginList.add(pluginMsg);
                                }
                            }
                            else if(msgType==25){
                                boolean msgLegal=true;
                                String enterpriseStr=new String(afterBase64DecodeData);
                                if(enterpriseStr!=null){
                                    try {
                                        // This parses the decoded enterpriseStr. If it is not
                                        // valid JSON, it ends in the JSONException branch and
                                        // msgLegal stays true.
                                        JSONObject enterpriseObj   = new JSONObject(enterpriseStr);
                                        if(enterpriseObj.has("msgSubType")){
                                            int submsgtype=enterpriseObj.getInt("msgSubType");
                                            if(submsgtype!=65){
                                                msgLegal=false;
                                                WxLog.e(TAG, "msgSubType!=65的消息已被丢掉");
                                            }
                                        }
                                    }catch (JSONException ex) {
                                        WxLog.e("WxException", ex.getMessage(), ex);
                                    }
                                 }
                                NotifyPlugin pluginMsg= TemplateMsgPacker.toNotifyPlugin(enterpriseStr,msgId);
                                // A null plugin makes the message illegal. biztype stays 0, so
                                // every later use of pluginMsg is skipped.
                                if(pluginMsg==null)msgLegal=false;
                                int biztype=0;
                                if(pluginMsg!=null)biztype=pluginMsg.getPluginType();
                                if(msgLegal){
                                    // This rejects every type except 3 and 4. For example, type 2
                                    // or 5 is logged and dropped.
                                    if(biztype<3||biztype>4){
                                        WxLog.e(TAG, "biztype="+biztype+"的消息已被丢掉");
                                        msgLegal=false;
                                    }
                                }
                                if(msgLegal) {
                                    String pluginMsgId=AccountUtils.getTemplateMsgID(loginId);
                                    int submsgId;
                                    try {
                                        submsgId=Integer.parseInt(pluginMsgId);
                                    } catch (NumberFormatException e) {
                                        WxLog.e(TAG, "received a bad format submsg.");
                                        // As with type 21, a bad id skips only this element.
                                        continue;
                                    }
                                    pluginMsg.setPluginid(submsgId);
                                    pluginMsg.setNotifyTime((int)(gmtSend/1000));
                                    // Type 4 rewrites the id through getLocalSubmsgId and goes to
                                    // pluginList. Type 3 keeps the raw parsed id and goes to
                                    // operOffMsgList.
                                    if(biztype==4){
                                        pluginMsg.setPluginid(SubscribeMsg.getLocalSubmsgId(submsgId));
                                        if(pluginList!=null)pluginList.add(pluginMsg);
                                    }else if(biztype==3){
                                        pluginMsg.setPluginid(submsgId);
                                        if(operOffMsgList!=null)operOffMsgList.add(pluginMsg);
                                    }
                                }
                            } else if (msgType == 4) {
                                flag = 0;
                                NotifyPlugin notifyPlugin = new NotifyPlugin();
                                notifyPlugin.unpackData(afterBase64DecodeData);
                                if (pluginList != null) {
                                    pluginList.add(notifyPlugin);
                                }
                            } else if (msgType == 8) {
                                flag = 0;
                                NotifyPlugin operationNotify = new NotifyPlugin();
                                operationNotify.unpackData(afterBase64DecodeData);
                                if (operOffMsgList != null) {
                                    operOffMsgList.add(operationNotify);
                                }
                            } else if (msgType == 5) {
                                // 好友推荐消息
                                flag = 0;
                                FriendRecommendList fridRec = new FriendRecommendList();
                                fridRec.unpackData(afterBase64DecodeData);
                                // Friend-recommendation items from every type 5 entry are gathered
                                // into one list.
                                fridRecList.addAll(fridRec.getItems());
                            } else if (msgType == 1) {
                                // 联系人操作推送
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG + "@contact", "OFFMSG_CONTACT");
                                }
                                flag = 0;
                                NotifyContactOperate notifyContactOperate = new NotifyContactOperate();
                                notifyContactOperate.unpackData(afterBase64DecodeData);
                                if (IMChannel.DEBUG) {
                                    WxLog.d(TAG + "@contact", "in rsp_data, notifyContactOperate = "
                                            + notifyContactOperate.toString());
                                }
                                // Keyed by login id, so for one sender only the entry processed
                                // last survives. Because the loop runs backwards, that is the
                                // entry with the lowest array index: entries at indexes 3 and 1
                                // keep index 1.
                                notifyContactOperateMap.put(loginId, notifyContactOperate);
                            } else if (msgType == 6) {
                                // 群操作操作消息推送
                                String s = new String(afterBase64DecodeData);
                                // The payload must be JSON with both operation and opData.
                                // Otherwise JSONException leaves the loop and the whole batch
                                // fails, like a missing required field.
                                JSONObject json = new JSONObject(s);

                                String operation = json.getString("operation");
                                String opData = json.getString("opData");

                                boolean bIsWwApp = false;
                                // appId 2 is passed to the hook as the bIsWwApp flag; the same
                                // value also decides the dingdong override below.
                                if (appId == 2) {
                                    bIsWwApp = true;
                                }

                                if (ixTribeInetPush != null) {
                                    ret2 = ixTribeInetPush.validateTribeOperation(context, operation, opData, appId,
                                            bizId, reqId, bIsWwApp, dbWriteTime);
                                }
                                flag = 0;

                            } else if (msgType == 24) {
                                // 通知系统发送了通知
                                 NotifyPlugin pluginMsg = NotifyMsg.toSystemNotifyPlugin(new String(afterBase64DecodeData));
                                 pluginMsg.setNotifyTime((int)(gmtSend/1000));
                                 String notifyId=AccountUtils.getPluginMsgID(loginId);
                                 if(notifyId.equals("wxdese")){
                                     if(sysNotPluginList!=null)sysNotPluginList.add(pluginMsg);
                                 }
                            } else if (msgType == 32) {// 设备与设备之间的控制指令
                                // The hook adds to the same allMsgMap as types 0, 16 and 80, so
                                // its items go out in the same onPushMessages call. Any msgType
                                // not matched by a branch is ignored.
                                if (ixDeviceMsgBProcesser != null) {
                                    ixDeviceMsgBProcesser.fillMessageMap(allMsgMap, decodeNickName, loginId, gmtSend, msgId, afterBase64DecodeData);
                                }
                            }
                        }
                    }

                    boolean ret = false;

                    if (listener != null) {
                        boolean bDingBg = bDingDong;
                        // When flag was cleared, appId 2 always gets dingdong true and every other
                        // app gets false. For example, appId 2 with one type 4 plugin yields true
                        // even if bDingDong was false. If flag is still 1, the caller's value is
                        // used.
                        if (flag == 0) {
                            if (appId != 2) {
                                bDingBg = false;
                            } else {
                                bDingBg = true;
                            }
                        }

                        // ret becomes true when any push below is accepted. ret2 only matters if
                        // onPushMessages declines, and later pushes can still set ret to true.
                        if (listener.onPushMessages(allMsgMap, bizId, reqId, bDingBg)) {
                            ret = true;
                        } else {
                            ret = ret2;
                        }
                        if (listener.onPushPublicMessages(publicMsgMap, reqId, bDingBg)) {
                            ret = true;
                        }
                        // Every list is pushed even when empty, and each call is made whatever the
                        // earlier calls returned.
                        if (listener.onPushPlugins(pluginList, WXType.WXPluginMsgType.plugin_msg.getValue(), reqId, bDingBg)) {
                            ret = true;
                        }
                        if (listener
                                .onPushPlugins(operOffMsgList, WXType.WXPluginMsgType.operation_off_msg.getValue(), reqId, bDingBg)) {
                            ret = true;
                        }
                        if(listener.onPushPlugins(sysNotPluginList, WXType.WXPluginMsgType.system_msg.getValue(), reqId, bDingBg)){
                            ret = true;
                        }

                        // This shrinks syncMsgMap to the single newest sync item and returns its
                        // sender, or null if there is none.
                        String userId = removeContactSyncMsgs(syncMsgMap);

                        if (userId != null) {

                            List<MessageItem> msglist = syncMsgMap.get(userId);
                            if (msglist != null && !msglist.isEmpty()) {
                                // After the trimming the sender's list holds one item, so only
                                // that item is pushed, with true as the third argument.
                                if (listener.onPushSyncContactMsg(userId, msglist.get(0), true)) {
                                    ret = true;
                                }
                            }
                        }

                        // Each sender's contact operation is reported once. The HashMap gives no
                        // guaranteed order across senders.
                        Iterator<Map.Entry<String, NotifyContactOperate>> iter = notifyContactOperateMap.entrySet()
                                .iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, NotifyContactOperate> entry = iter.next();
                            NotifyContactOperate notifyContactOperate = entry.getValue();
                            if (listener.onContactNotify(notifyContactOperate.getOptype(),
                                    notifyContactOperate.getPeerId(), notifyContactOperate.getPeerName(),
                                    notifyContactOperate.getMessage(), reqId, bDingBg)) {
                                ret = true;
                            }
                        }

                    }

                    // The ack goes out only when some push was accepted and isOffLine is still
                    // true. Its bizId is the value left by the loop.
                    if (ret && isOffLine) {
                        ackOfflineMsg(context, newlastMsgTime, appId, bizId, "ackGet");
                    }
                    return ret;
                }
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        return false;
    }

    /**
     * ack离线消息，不理会结果。
     * 
     * @param lastMsgTime
     */
    private static void ackOfflineMsg(WXContextDefault context, long lastMsgTime, int appId, final int bizId,
            final String operation) {
        WxLog.i(TAG, "ackOfflineMsg lastTime:" + lastMsgTime);
        JSONObject ackJsonData = new JSONObject();

	    String ackData = "";
	    try {
            // Every field is stored as a string, count is fixed at "0", and bizIds holds the
            // single bizId passed in.
            ackJsonData.put("lastMsgTime", String.valueOf(lastMsgTime));
            ackJsonData.put("count", "0");
            ackJsonData.put("bizIds", String.valueOf(bizId));

            String domainStr = "tb,cn,en";
            ackJsonData.put("domain", domainStr);
            ackData = ackJsonData.toString();

        } catch (JSONException e) {
            // If building the JSON fails, ackData stays empty and the request is still packed and
            // sent.
            WxLog.e("WxException", e.getMessage(), e);
        }
        ImReqOfflinemsg offlinemsg = new ImReqOfflinemsg();
        offlinemsg.setReqData(ackData);

        offlinemsg.setOperation(operation);
        try {
            // Sent asynchronously for the context's account with fixed command, timeout and flag
            // arguments. The return value is not read.
            InetIO.getInstance().asyncCall(context.getAccount(), 16777245, offlinemsg.packData(),
                    10, appId, bizId, 1, null);

        } catch (Exception e) {
            if (e instanceof WXRuntimeException) {
                // The logged trace comes from a new Throwable, so it shows this call site rather
                // than where e was thrown.
                WxLog.e(TAG, e.getMessage() + "\n" + Log.getStackTraceString(new Throwable()));
            }
        }
        WxLog.i(TAG, "reqOfflineMsg");
    }
    
    /**
     * Keeps in msgs only the one item with the greatest getTime across all senders, removes all
     * other items and any sender left empty, and returns that item's sender. It returns null when
     * msgs is null or empty. Ties keep the first item seen, because the comparison is strict.
     */
    private static String removeContactSyncMsgs(Map<String, List<MessageItem>> msgs) {
        WxLog.d(TAG,
                "removeContactSyncMsgs() called with: msgsMap = [" + msgs + "]");
        String result = null;
        if (msgs != null && !msgs.isEmpty()) {
            // Snapshot copies let the second pass remove items from the live lists in msgs while
            // iterating separate lists.
            Map<String, List<MessageItem>> map = new HashMap<String, List<MessageItem>>();
            MessageItem lastMessage = null;
            long lastTime = 0;

            for (Map.Entry<String, List<MessageItem>> entry : msgs.entrySet()) {
                List<MessageItem> list = entry.getValue();
                List<MessageItem> copy = new ArrayList<MessageItem>();
                for (MessageItem message : list) {
                    copy.add(message);

                    // Times here are seconds, gmtSend / 1000. For example, A:[5, 9] and B:[7]
                    // select sender A with the item at 9.
                    if (lastTime < message.getTime()) {
                        result = entry.getKey();
                        lastTime = message.getTime();
                        lastMessage = message;
                    }
                }
                if (!copy.isEmpty()) {
                    map.put(entry.getKey(), copy);
                }
            }

            if (!map.isEmpty()) {
                for (Map.Entry<String, List<MessageItem>> entry : map
                        .entrySet()) {
                    List<MessageItem> list = entry.getValue();
                    String key = entry.getKey();
                    
                    for (MessageItem message : list) {
                        // Continuing that example: from A the item at 5 is removed and the item at
                        // 9 stays. From B the item at 7 is removed, B's list is now empty, so key
                        // B is removed and the loop breaks. msgs ends as {A:[9]}.
                        List<MessageItem> messageItems = msgs.get(key);

                        if (!message.equals(lastMessage)) {
                            messageItems.remove(message);
                            WxLog.d(TAG,
                                    "jdoe remove "
                                            + message.getContent() + " "
                                            + message.getAuthorId());
                        }

                        // The check runs after each removal. Once a sender's list empties, its key
                        // is dropped and the rest of that snapshot is skipped.
                        if (messageItems.isEmpty()) {
                            msgs.remove(key);
                            break;
                        }
                    }
                }
                                WxLog.d(TAG, " lastMessage"+lastMessage.getContent()+" "+lastMessage.getAuthorId());
                WxLog.d(TAG, " removeContactSyncMsgs over");
            }
        }
        return result;
    }

}

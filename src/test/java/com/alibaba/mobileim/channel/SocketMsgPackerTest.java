/*
 * Round-trips messages through the sender's packer and the receiver's decoding path, and feeds an
 * offline batch through OfflineMsgMgr. roundTrip packs with SocketMsgPacker, unpacks the bytes
 * into a MessageBody and converts the item list with MsgConverter, supplying the id, time and
 * sender itself. Each test then checks the fields its message type carries. The offline test
 * builds a server-style JSON response, packs it and collects what the channel listener receives.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.IChannelListener;
import com.alibaba.mobileim.channel.service.MsgConverter;
import com.alibaba.mobileim.channel.service.OfflineMsgMgr;
import com.alibaba.mobileim.channel.service.WXContextDefault;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocketMsgPackerTest {

    private static final String SENDER = "cnhhupanalice";
    private static final String RECEIVER = "cnhhupanbob";

    /** Packs the message as the sender does, then reads it back as the receiver does. */
    private MessageItem roundTrip(MessageItem sent) {
        byte[] bytes = SocketMsgPacker.getInstance().packMessage(sent, RECEIVER);
        assertNotNull(bytes);
        MessageBody body = new MessageBody();
        // unpackData returns 0 on success; MessageBodyTest expects other codes for cut or mistyped
        // bytes.
        assertEquals(0, body.unpackData(bytes));
        // Id 4711 and time 1700000000 come from these arguments, not from the sent item, whose ids
        // are 1, 2 or 3; the author id and name likewise come from SENDER and the name given here.
        List<MessageItem> got = MsgConverter.getMessageFromMsgItemList(new WXContextDefault(RECEIVER, 2), 4711L,
                1700000000L, SENDER, "alice", body.getMessageList(), false, null);
        assertEquals(1, got.size());
        MessageItem msg = got.get(0);
        assertEquals(4711L, msg.getMsgId());
        assertEquals(4711L, msg.getRealMsgId());
        assertEquals(1700000000L, msg.getTime());
        // The send time in milliseconds is the seconds value times 1000, so 1700000000 becomes
        // 1700000000000.
        assertEquals(1700000000000L, msg.getMsgSendTimeMillis());
        assertEquals(SENDER, msg.getAuthorId());
        assertEquals("alice", msg.getAuthorName());
        assertEquals(sent.getSubType(), msg.getSubType());
        assertEquals(sent.getContent(), msg.getContent());
        return msg;
    }

    @Test
    public void textComesBackWithItsFromAndExtraInfo() {
        MessageItem sent = new MessageItem(1L);
        sent.setSubType(0);
        sent.setContent("hello 你好");
        sent.setFrom("pc");
        // The extra info map is filled in place through its getter, and must come back under the
        // same key.
        sent.getMsgExInfo().put("biz", "order-1");

        MessageItem msg = roundTrip(sent);
        assertEquals("pc", msg.getFrom());
        assertEquals("order-1", msg.getMsgExInfo().get("biz"));
    }

    @Test
    public void imageComesBackWithPreviewSizeAndResolution() {
        MessageItem sent = new MessageItem(2L);
        sent.setSubType(1);
        sent.setContent("http://img.example/a.jpg");
        sent.setPreviewUrl("http://img.example/a_640.jpg");
        sent.setFileSize(20480);
        sent.setWidth(1280);
        sent.setHeight(960);
        // Besides the URLs and size, the resolution type must survive; the show type, never set,
        // must come back as DEFAULT.
        sent.setSendImageResolutionType(YWEnum.SendImageResolutionType.BIG_IMAGE);

        MessageItem msg = roundTrip(sent);
        assertEquals("http://img.example/a_640.jpg", msg.getImagePreUrl());
        assertEquals(20480, msg.getFileSize());
        assertEquals(1280, msg.getWidth());
        assertEquals(960, msg.getHeight());
        assertEquals(YWEnum.SendImageResolutionType.BIG_IMAGE, msg.getSendImageResolutionType());
        assertEquals(YWEnum.MessageShowType.DEFAULT, msg.getShowType());
    }

    @Test
    public void audioComesBackWithPlayTimeAndSize() {
        MessageItem sent = new MessageItem(3L);
        sent.setSubType(2);
        sent.setContent("http://audio.example/v.amr");
        sent.setPlayTime(7);
        sent.setFileSize(3000);

        MessageItem msg = roundTrip(sent);
        assertEquals(7, msg.getPlayTime());
        assertEquals(3000, msg.getFileSize());
    }

    /** One element of an offline batch, as the server sends it. */
    private static JSONObject offline(int msgType, long msgId, String payload) throws Exception {
        // loginId is Base64 applied twice, once to the raw id and again to that encoded text,
        // while data is encoded only once.
        String loginId = Base64.encodeToString("cntaobaobob".getBytes(), Base64.NO_WRAP);
        return new JSONObject().put("data", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP))
                .put("loginId", Base64.encodeToString(loginId.getBytes(), Base64.NO_WRAP))
                .put("gmtSend", 1700000000000L).put("msgType", msgType).put("msgId", msgId);
    }

    @Test
    public void aSubscriptionNoticeInAnOfflineBatchLosesNoMessage() throws Exception {
        ImRspOfflinemsg rsp = new ImRspOfflinemsg();
        // The response has retcode 0, nothing left to fetch, and two elements: a text payload with
        // msgType 80 and a JSON payload with msgType 21.
        rsp.setOperations("get");
        rsp.setRspData(new JSONObject().put("retcode", 0).put("leftCount", 0).put("lastTime", 1700000000000L)
                .put("rsp_data", new JSONArray().put(offline(80, 1L, "hello")).put(offline(21, 2L, "{\"title\":\"t\"}")))
                .toString());
        // Collects every list the listener is handed, whatever the conversation key; the other
        // callbacks just return false.
        final List<MessageItem> got = new ArrayList<MessageItem>();
        EgoAccount ego = new EgoAccount(RECEIVER, 2);
        ego.mChannelListener = new IChannelListener() {
            public boolean onPushMessages(Map<String, List<MessageItem>> msgs, int bizId, String reqId, boolean inTime) {
                for (List<MessageItem> list : msgs.values()) {
                    got.addAll(list);
                }
                return true;
            }
            public boolean onPushPublicMessages(Map<String, List<MessageItem>> msgs, String reqId, boolean inTime) {
                return false;
            }
            public boolean onPushPlugins(List<NotifyPlugin> plugins, int type, String reqId, boolean inTime) {
                return false;
            }
            public boolean onPushSyncContactMsg(String userId, MessageItem msg, boolean inTime) {
                return false;
            }
            public boolean onContactNotify(byte optype, String peerId, String peerName, String msg, String reqId,
                                           boolean inTime) {
                return false;
            }
        };
        // The response is packed back into bytes first, since handleOfflineMsg is given the packed
        // form rather than the JSON.
        OfflineMsgMgr.handleOfflineMsg(ego, ego.mChannelListener, rsp.packData(), 1, "1", false);
        // Exactly one message, the text one, must arrive: the JSON element must neither be
        // delivered here nor cause the text to be dropped.
        assertEquals(1, got.size());
        assertEquals("hello", got.get(0).getContent());
    }
}

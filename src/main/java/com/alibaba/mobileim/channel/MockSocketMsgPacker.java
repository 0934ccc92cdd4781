/*
 * Serialises an outgoing chat message into the byte payload of a single-item message body,
 * choosing how to fill the item's data by the message's numeric sub-type. packMessage builds one
 * MsgItem, fills it per sub-type, then asks getClientData for a JSON string of sender and
 * extension fields to attach before packing. Sub-type 66 with custom sub-type 1 returns the raw
 * content bytes instead. Other text that parses as JSON with msgType and content keys is written
 * back onto the message, which is then packed again under that type.
 */
package com.alibaba.mobileim.channel;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IMsgSetter;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.util.FileTransferWxSdkProcesser;
import com.alibaba.util.MessageShowTypeProtocolProcesser;
import com.alibaba.util.OriginalImageRelatedBasicProcesser;
import com.alibaba.util.ShortVideoProtocalProcesser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MockSocketMsgPacker implements ISocketMsgPacker {

    private String TAG;
    private static MockSocketMsgPacker INSTANCE;

    private MockSocketMsgPacker() {
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static MockSocketMsgPacker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MockSocketMsgPacker();
        }
        return INSTANCE;
    }

    /**
     * Returns the packed MessageBody bytes, or the raw content bytes for sub-type 66 with custom
     * sub-type 1. Returns null if MessageBody.packData throws.
     */
    @Override
    public byte[] packMessage(IMsg message, String targetId) {

        MsgItem msgItem = new MsgItem();
        // Only the low eight bits of the sub-type survive this cast, and the branches below
        // compare that stored byte.
        msgItem.setSubType((byte) message.getSubType());
        String text = message.getContent();

        if (msgItem.getSubType() == 8) {
            IGeoMsg geoMsg = (IGeoMsg) message;
            String long1 = geoMsg.getLongitude() + "";
            String lat = geoMsg.getLatitude() + "";
            String label = geoMsg.getContent();
            // The location payload is longitude, latitude and label joined by commas; for example
            // 120.1, 30.2 and "West Lake" give "120.1,30.2,West Lake".
            String url = long1 + "," + lat + "," + label;
            msgItem.setData(url.getBytes());
        } else if (msgItem.getSubType() == 1
                || msgItem.getSubType() == 4) {
            // Image sub-types 1 and 4 require a content URL; an empty one is rejected with
            // IllegalArgumentException before the cast to IImageMsg.
            if (TextUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException("图片消息应该包含图片的url: IMsg#getContent()");
            }

            IImageMsg imageMessage = (IImageMsg) message;
            // The preview URL goes in the url field while the content URL becomes the data, both
            // passed through WXUtil.checkHttpUrl.
            msgItem.setUrl(WXUtil.checkHttpUrl(imageMessage.getImagePreUrl()));
            msgItem.setFileSize(imageMessage.getFileSize());
            msgItem.setData(WXUtil.checkHttpUrl(message.getContent()).getBytes());
        } else if (msgItem.getSubType() == 2) {
            if (TextUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException("语音消息应该包含语音的url:IMsg#getContent()");
            }

            IAudioMsg audioMessage = (IAudioMsg) message;
            // Audio carries play time and file size, with the audio URL as data; an empty URL is
            // rejected just above.
            msgItem.setPlayTime(audioMessage.getPlayTime());
            msgItem.setFileSize(audioMessage.getFileSize());
            msgItem.setData(WXUtil.checkHttpUrl(message.getContent()).getBytes());
        } else if (msgItem.getSubType() == 3) {
            // Short video fills the item through its own processor, which receives both the
            // message and the item to populate.
            ShortVideoProtocalProcesser.packP2PShortVideoMessage(message, msgItem);
        } else if (msgItem.getSubType() == 20) {
            // no payload is packed for this type
        } else if (msgItem.getSubType() == 55) {
            // Messages that implement ISharePackerMsg are serialised by ShareMsgPacker; any other
            // message of this sub-type sends its content string unchanged. A null JSON result in
            // either path leaves the data unset.
            if (ISharePackerMsg.class.isAssignableFrom(message.getClass())) {
                ISharePackerMsg shareMsg = (ISharePackerMsg) message;
                ShareMsgPacker packer = new ShareMsgPacker(shareMsg);
                String json = packer.packData();
                if (json != null) {
                    msgItem.setData(json.getBytes());
                }
            } else {
                String json = message.getContent();
                if (json != null) {
                    msgItem.setData(json.getBytes());
                }
            }
        } else if (msgItem.getSubType() == 52) {
            // Profile cards follow the same pattern as shares, using ProfileCardMessagePacker when
            // the message implements IProfileCardPackerMessage.
            if (IProfileCardPackerMessage.class.isAssignableFrom(message.getClass())) {
                IProfileCardPackerMessage profileCardMsg = (IProfileCardPackerMessage) message;
                ProfileCardMessagePacker packer = new ProfileCardMessagePacker(profileCardMsg);
                String json = packer.packData();
                if (json != null) {
                    msgItem.setData(json.getBytes());
                }
            } else {
                String json = message.getContent();
                if (json != null) {
                    msgItem.setData(json.getBytes());
                }
            }
        } else if (message.getSubType() == 66 && message.getCustomMsgSubType() == 1) {
            // content is sent as-is, without a message body
            return message.getContent().getBytes();
        } else if (msgItem.getSubType() == 113) {
            // File transfer (113) is filled by its own processor, like short video.
            FileTransferWxSdkProcesser.packP2PFileTransferMsg(message, msgItem);
        } 
        
        
        else if (!TextUtils.isEmpty(text)) {
            // Remaining text is tried as a JSON envelope. For example, content
            // {"msgType":113,"content":"x"} on an IMsgSetter sets sub-type 113, content "x" and
            // extra string 3 "x", then recurses so that the 113 branch packs it.
            try {
                JSONObject json = new JSONObject(text);
                if (json.has("msgType") && json.has("content")) {
                    int msgType = json.optInt("msgType");
                    String value = json.optString("content");
                    if (message instanceof IMsgSetter) {
                        IMsgSetter msgSetter = (IMsgSetter) message;
                        msgSetter.setSubType((byte) msgType);
                        msgSetter.setContent(value);
                        if (msgType == 113) {
                            msgSetter.setExtraStr3(value);
                        }
                        // The recursive call returns the fully packed result, so the client-data
                        // step below runs only inside that call.
                        return packMessage(message, targetId);
                    }
                }
            } catch (JSONException e) {
                // Text that is not valid JSON is sent as its plain bytes.
                e.printStackTrace();
                msgItem.setData(text.getBytes());
            }
        } else {
            // With empty or null text, the message blob becomes the payload.
            msgItem.setData(message.getBlob());
        }

        // Extension JSON from getClientData is attached only when it is non-empty.
        String cliExtData = getClientData(message, 0);
        if (!TextUtils.isEmpty(cliExtData)) {
            msgItem.setCliExtData(cliExtData);
        }
        // The body holds exactly this one item.
        ArrayList<MsgItem> msgItemList = new ArrayList<MsgItem>();
        msgItemList.add(msgItem);
        MessageBody body = new MessageBody();
        body.setMessageList(msgItemList);
        byte[] data = null;
        // Any Throwable from packing is logged and becomes a null return rather than propagating.
        try {
            data = body.packData();
        } catch (Throwable e) {
            WxLog.e(TAG, "packData error", e);
        }
        return data;
    }


    /**
     * Builds a JSON object string from the sender, the fields added by the original-image and
     * show-type processors, and two extension keys. Returns null if serialisation gives an empty
     * string or a JSONException is thrown.
     */
    @Override
    public String getClientData(IMsg msg, int type) {
        Map<String, String> msgExInfo = msg.getMsgExInfo();
        try {
            JSONObject clientJson = new JSONObject();
            if (!TextUtils.isEmpty(msg.getFrom())) {
                clientJson.put("from", msg.getFrom());
            }
            OriginalImageRelatedBasicProcesser.generateExtDataToTagOriginalPicMessage(msg, clientJson);
            MessageShowTypeProtocolProcesser.generateExtDataToTagShowTypeForMessage(msg, clientJson);
            if (msgExInfo != null) {
                // Only cstmMsgTrans and xpush are copied from the extension map. xpush is skipped
                // when its value is empty, while cstmMsgTrans is copied whatever its value.
                if (msgExInfo.containsKey("cstmMsgTrans")) {
                    clientJson.put("cstmMsgTrans",
                            msgExInfo.get("cstmMsgTrans"));
                }
                if (msgExInfo.containsKey("xpush") && !TextUtils.isEmpty(msgExInfo.get("xpush"))) {
                    clientJson.put("xpush", msgExInfo.get("xpush"));
                }
            }
            String preAddInfo = clientJson.toString();
            if (!TextUtils.isEmpty(preAddInfo)) {
                return preAddInfo;
            }
        } catch (JSONException e) {
            WxLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

}

/*
 * Serialises an outgoing chat message into the byte payload of a single-item message body, picking
 * how to fill the item by its numeric sub-type. packMessage fills one MsgItem per sub-type,
 * attaches the JSON string from getClientData, and packs the body. Sub-type 66 with custom
 * sub-type 1 bypasses the body and returns the content bytes. Text of any unlisted sub-type is
 * sent as plain bytes, and getClientData forwards every extension entry that has a non-empty key
 * and value.
 */
package com.alibaba.mobileim.channel;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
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

public class SocketMsgPacker implements ISocketMsgPacker {

    private String TAG;
    private static SocketMsgPacker INSTANCE;

    private SocketMsgPacker() {
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static SocketMsgPacker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SocketMsgPacker();
        }
        return INSTANCE;
    }

    /**
     * Returns the packed MessageBody bytes, or null if MessageBody.packData throws. The sub-type
     * is cast to a byte first, and every branch compares that stored byte.
     */
    @Override
    public byte[] packMessage(IMsg message, String targetId) {

        MsgItem msgItem = new MsgItem();
        msgItem.setSubType((byte) message.getSubType());
        String text = message.getContent();

        if (msgItem.getSubType() == 8) {
            IGeoMsg geoMsg = (IGeoMsg) message;
            String long1 = geoMsg.getLongitude() + "";
            String lat = geoMsg.getLatitude() + "";
            String label = geoMsg.getContent();
            // Location data is "longitude,latitude,label"; for example 116.4, 39.9 and "Office"
            // give "116.4,39.9,Office".
            String url = long1 + "," + lat + "," + label;
            msgItem.setData(url.getBytes());
        } else if (msgItem.getSubType() == 1
                || msgItem.getSubType() == 4) {
            // Image sub-types 1 and 4 need a content URL, which becomes the data; the preview URL
            // goes into the url field.
            if (TextUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException("图片消息应该包含图片的url: IMsg#getContent()");
            }

            IImageMsg imageMessage = (IImageMsg) message;
            msgItem.setUrl(WXUtil.checkHttpUrl(imageMessage.getImagePreUrl()));
            msgItem.setFileSize(imageMessage.getFileSize());
            msgItem.setData(WXUtil.checkHttpUrl(message.getContent()).getBytes());
        } else if (msgItem.getSubType() == 2) {
            // An empty audio URL is rejected before the cast to IAudioMsg; play time and file size
            // travel with it.
            if (TextUtils.isEmpty(message.getContent())) {
                throw new IllegalArgumentException("语音消息应该包含语音的url:IMsg#getContent()");
            }

            IAudioMsg audioMessage = (IAudioMsg) message;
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
        	// Messages implementing ISharePackerMsg are serialised by ShareMsgPacker; any other
        	// message of this sub-type sends its content string as-is. A null result in either
        	// path leaves the data unset.
        	if(ISharePackerMsg.class.isAssignableFrom(message.getClass())){
        		ISharePackerMsg shareMsg = (ISharePackerMsg) message;
        		ShareMsgPacker packer = new ShareMsgPacker(shareMsg);
        		String json = packer.packData();
        		if(json != null){
        			msgItem.setData(json.getBytes());
        		}
        	}else{
        		String json = message.getContent();
        		if(json != null){
        			msgItem.setData(json.getBytes());
        		}
        	}
        } else if (msgItem.getSubType() == 52) {
        	// Profile cards mirror the share case, using ProfileCardMessagePacker when the message
        	// implements IProfileCardPackerMessage.
        	if(IProfileCardPackerMessage.class.isAssignableFrom(message.getClass())){
        		IProfileCardPackerMessage profileCardMsg = (IProfileCardPackerMessage) message;
        		ProfileCardMessagePacker packer = new ProfileCardMessagePacker(profileCardMsg);
        		String json = packer.packData();
        		if(json != null){
        			msgItem.setData(json.getBytes());
        		}
        	}else{
        		String json = message.getContent();
        		if(json != null){
        			msgItem.setData(json.getBytes());
        		}
        	}
        }  else if(message.getSubType() == 66&&message.getCustomMsgSubType()== 1){
        	// content is sent as-is, without a message body
        	return message.getContent().getBytes();
        }else if (msgItem.getSubType() == 113) {
          // File transfer (113) is filled by its own processor, like short video.
          FileTransferWxSdkProcesser.packP2PFileTransferMsg(message, msgItem);
        }else if (!TextUtils.isEmpty(text)) { // 普通文本走文本
            msgItem.setData(text.getBytes());
        } else { // 其他消息放在blob字段
            msgItem.setData(message.getBlob());
        }

        // Client extension JSON is attached only when getClientData returns a non-empty string.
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
        try {
            // Any Throwable from packing is logged and becomes a null return rather than
            // propagating.
            data = body.packData();
        } catch (Throwable e) {
            WxLog.e(TAG, "packData error", e);
        }
        return data;
    }

    /**
     * Builds a JSON object string from the sender, the processors' original-image and show-type
     * fields, and the extension map. Returns null if serialisation gives an empty string or a
     * JSONException is thrown.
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
              // Every extension entry with a non-empty key and value is copied. Because these puts
              // come after "from" and the processors' fields, a map entry with the same key
              // replaces them.
              for (Map.Entry<String, String> entry : msgExInfo.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                  clientJson.put(key, value);
                }
              }
                // audio_text is put again whenever the key is present, so it is copied even when
                // its value is empty, which the loop above would skip.
                if (msgExInfo.containsKey("audio_text")) {
                    clientJson.put("audio_text",
                            msgExInfo.get("audio_text"));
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

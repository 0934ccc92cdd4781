/*
 * Turns a server batch of MsgItem records into local MessageItem objects, plus extra system-tip
 * items. getMessageFromMsgItemList filters the records and picks the MessageItem subclass by
 * subtype. It copies the common fields, merges client extra data into the message's extra info
 * through unpackClientData, and parses server extra data for subtype 0 through unpackServerData
 * and parseSecurityTips. It then hands the item to a packer or processor for its subtype. Local
 * ids are given out in order starting at msgId, while each item's real id stays msgId, and items
 * whose template or dynamic packer fails are dropped.
 */
package com.alibaba.mobileim.channel.service;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.dynamic.DynamicMsg;
import com.alibaba.mobileim.channel.message.dynamic.DynamicMsgPacker;
import com.alibaba.mobileim.channel.message.dynamic.IDynamicPackerMsg;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.profilecard.ProfileMessageItem;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.message.template.ITemplatePackerMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsg;
import com.alibaba.mobileim.channel.message.template.TemplateMsgPacker;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.util.FileTransferWxSdkProcesser;
import com.alibaba.util.MessageShowTypeProtocolProcesser;
import com.alibaba.util.OriginalImageRelatedBasicProcesser;
import com.alibaba.util.ShortVideoProtocalProcesser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CnhHupanChecker;

/**
 * <p>标题: MsgConverter.java</p>
 * <p>功能: MsgItem转MessageItem</p>
 */

public class MsgConverter {

    private static final String TAG = "";


    /**
     *
     * @param context
     * @param msgId
     * @param time
     * @param authorId
     * @param authorName
     * @param msgItems
     * @param isOfflineMsg
     * @param immsgItem
     * @return
     */
    public static List<MessageItem> getMessageFromMsgItemList(WXContextDefault context, long msgId, long time,
            String authorId, String authorName, List<MsgItem> msgItems, boolean isOfflineMsg, ImNtfImmessage immsgItem) {
        String toId = "";
        // time is in seconds, so 1700 becomes 1700000 milliseconds. When immsgItem is given, its
        // own send time replaces this value.
        long msgSendTimeMillis = time * 1000L;
        if(immsgItem != null){
            toId = immsgItem.getMsgToId();
            msgSendTimeMillis = immsgItem.getSendTimeMillis();
        }
        List<MessageItem> msgItemList = new ArrayList<MessageItem>();
        // A null list gives an empty result.
        if (msgItems == null) {
            return msgItemList;
        }

        boolean hasSubTypeMsg = false;
        // Whitespace-only items are skipped only when at least one item has a non-zero subtype, so
        // a batch made only of text keeps blank messages.
        for (MsgItem msgItem : msgItems) {   //判断所有的消息是否存在SubType
            if (msgItem != null && msgItem.getSubType() != 0) {
                hasSubTypeMsg = true;
                break;
            }
        }

        //生成的各条消息依次使用的本地id，realMsgId始终为传入的msgId
        long nextMsgId = msgId;
        MessageItem messageItem;
        for (MsgItem msgItem : msgItems) {
            if (msgItem != null) {
                if(msgItem.getData() == null){
                    continue;
                }
                // Example: a flag of 3 is kept, and a flag of 2 is skipped because its low bit is
                // 0.
                if (((int)msgItem.getReceiverFlag() & 0x1) != 1) {
                    //receiver_flag为接收者信息,主要由两位组成:接收者状态和消息转发标记
                    //接收者状态:低位的第一位为1时接收,为0时不接收
                    //消息转发标记:低位的第二位为1时为会话消息,为0时为群聊消息
                    continue;
                }
                byte[] blob = msgItem.getData();
                // The bytes are decoded with the platform default charset.
                String content = new String(blob);
                if(hasSubTypeMsg && isEmptyContent(content)){
                    //内容只有空白时跳过
                    WxLog.d(TAG,"content trim");
                    continue;
                }
                int curSubType = msgItem.getSubType();
                // Subtypes 52, 65 and 55 produce ProfileMessageItem, TemplateMsg and ShareMsg.
                // Subtype 112 produces DynamicMsg only when the check passes for the context id,
                // otherwise a plain MessageItem. Each item created takes the next id: msgId 100
                // with three kept items gives 100, 101 and 102, and skipped records take none.
                if (curSubType == 52) {

                    messageItem = new ProfileMessageItem(nextMsgId++);
                } else if(curSubType == 65) {

                    messageItem = new TemplateMsg(nextMsgId++);
                } else if(curSubType == 55) {

                    messageItem = new ShareMsg(nextMsgId++);
                } else if(curSubType == 112 && CnhHupanChecker.isDynamicCardEnabled(context.getId())) {

                    messageItem = new DynamicMsg(nextMsgId++);
                } else {
                    messageItem = new MessageItem(nextMsgId++);
                }
                // Every item keeps the batch's msgId as its real id, whatever local id it got.
                messageItem.setRealMsgId(msgId);
                messageItem.setTime(time);
                messageItem.setMsgSendTimeMillis(msgSendTimeMillis);
                messageItem.setAuthorId(authorId);
                messageItem.setAuthorName(authorName);
                messageItem.setMsgToId(toId);
                messageItem.setMsgSendTimeMillis(msgSendTimeMillis);
                messageItem.setSubType(msgItem.getSubType());
                messageItem.setPreviewUrl(msgItem.getUrl());
                messageItem.setPlayTime(msgItem.getPlayTime());
                messageItem.setFileSize(msgItem.getFileSize());
                messageItem.setContent(content);
                messageItem.setBlob(msgItem.getData());

                unpackClientData(messageItem, msgItem.getCliExtData());
                if(curSubType == 0){//对于文本消息才解服务端扩展
                    unpackServerData(messageItem,msgItem.getSrvExtData());
                }

                // Some cases below replace the content, clear the blob, or set messageItem to null
                // so that it is not added.
                switch(curSubType){
                    case 1:
                        messageItem.setContent(content);
                        //判断图片是否是重新组装的
                        OriginalImageRelatedBasicProcesser.reworkImageMessageItem(messageItem, content, false);
                        //对于图片，含有动图，显示类型的处理
                        MessageShowTypeProtocolProcesser.reworkShowTypeOfMessageItem(messageItem);
                        break;
                    case 4://ww图文混编 复用此消息类型,不支持重排
                        //判断图片是否是重新组装的
                        OriginalImageRelatedBasicProcesser.reworkImageMessageItem(messageItem, content, false);
                        //对于图片，含有动图，显示类型的处理
                        MessageShowTypeProtocolProcesser.reworkShowTypeOfMessageItem(messageItem);

                        break;
                    case 6://ww图文混编 复用此消息类型,不支持重排
                        String url1 = msgItem.getUrl();
                        if(!TextUtils.isEmpty(url1) && url1.startsWith("http")){
                        }
                        break;
                    case 7://ww图文混编1.2 解析ww图文混编json
                        String md5;
                        String url2;
                        JSONObject jsonobject;
                        try {
                            // The content must be JSON with md5 and origfile. If either is
                            // missing, continue drops the record entirely, and it also skips the
                            // security-tip step.
                            jsonobject = new JSONObject(content);
                            md5 = jsonobject.getString("md5");
                            url2 = jsonobject.getString("origfile");
                            // The single-argument URLDecoder.decode uses the platform default
                            // encoding. The decoded path is passed through checkHttpUrl and
                            // becomes the content.
                            String path = URLDecoder.decode(url2);
                            url2 = WXUtil.checkHttpUrl(path);
                        } catch (JSONException e) {
                            WxLog.w(TAG, "ww image json", e);

                            WxLog.e("WxException", e.getMessage(), e);
                            continue;
                        }
                        if(md5 != null && url2 != null){
                            messageItem.setContent(url2);
                            //判断图片是否是重新组装的
                            OriginalImageRelatedBasicProcesser.reworkImageMessageItem(messageItem, url2, false);
                            //对于图片，含有动图，显示类型的处理
                            MessageShowTypeProtocolProcesser.reworkShowTypeOfMessageItem(messageItem);
                            messageItem.setMd5(md5);
                        }
                        break;
                    case 8:
                        WXUtil.convertGeoMsg(content, messageItem);
                        break;
                    case 52:
                        ProfileCardMessagePacker profileCardPacker = new ProfileCardMessagePacker(
                                (IProfileCardPackerMessage) messageItem);
                        // When the profile card fails to unpack, the item is still kept with its
                        // blob. This differs from 65 and 112, which drop it.
                        if(0 == profileCardPacker.unpackData(content)){
                            messageItem.setBlob(null);
                        }
                        break;
                    case 65:
                        TemplateMsgPacker templateMsgPacker = new TemplateMsgPacker(
                                (ITemplatePackerMsg) messageItem);
                        if(0 == templateMsgPacker.unpackData(content)){
                            messageItem.setBlob(null);
                        }else{
                            // A null here keeps a failed template out of the list, and the
                            // curSubType check below then never reads it.
                            messageItem = null;
                        }
                        break;
                    case 55:    //分享消息类型
                        ShareMsgPacker shareMsgPacker = new ShareMsgPacker(
                                (ISharePackerMsg) messageItem); //字符串需要转成messageitem text
                        if(0 == shareMsgPacker.unpackData(content)){
                            messageItem.setBlob(null);
                        }
                        break;
                    case 112:
                        // This repeats the check made at creation, so the packer only receives an
                        // item that was built as DynamicMsg.
                        if(CnhHupanChecker.isDynamicCardEnabled(context.getId())){
                            DynamicMsgPacker dynamicMsgPacker = new DynamicMsgPacker(
                                    (IDynamicPackerMsg) messageItem);
                            if(0 == dynamicMsgPacker.unpackData(content)){
                                messageItem.setBlob(null);
                            }else{
                                messageItem = null;
                            }
                        }
                        break;
                    case 3:
                        // The processor gets the result list as well as the item.
                        ShortVideoProtocalProcesser.unpackP2PShortVideoMessage(msgItemList, messageItem, msgItem);
                        break;
                    case 113:
                        FileTransferWxSdkProcesser.unpackP2PFileTransferMessage(msgItemList, messageItem, msgItem);
                    default:
                        break;
                }




                //解析失败的消息不加入列表
                if(messageItem != null){
                    msgItemList.add(messageItem);
                }

                try{
                    // Tips are added only for subtype 0 messages from an author other than the
                    // context's own id. Because curSubType is tested before messageItem is read, a
                    // nulled item is never touched. Each tip becomes a separate subtype -3 item
                    // placed after the message: message 100 with two tips gives tip ids 101 and
                    // 102.
                    if (!authorId.equals(context.getId())
                            && curSubType == 0
                            && messageItem.getSecurityTips() != null
                            && messageItem.getSecurityTips().size() > 0) {
                        List<String> securityTips = messageItem.getSecurityTips();
                        for (int i = 0; i < securityTips.size(); i++) {
                            MessageItem msg = null;
                            String secmsg = "";
                            msg = new MessageItem(nextMsgId++);
                            msg.setTime(time);
                            msg.setAuthorId(authorId);
                            msg.setAuthorName(authorName);
                            msg.setMsgToId(toId);
                            msg.setMsgSendTimeMillis(msgSendTimeMillis);
                            secmsg = securityTips.get(i);
                            msg.setSubType(-3);
                            msg.setContent(secmsg);
                            msgItemList.add(msg);

                        }
                    }
                    }catch(Exception e){
                        // Items already added, including earlier tips, stay in the list when this
                        // throws.
                        WxLog.e("WxException",e.getMessage(),e);
                    }
            }
        }
        return msgItemList;
    }

    /**
     * 解析clientdata里的from
     * @param msgItem
     * @param clientData
     */
    public static boolean unpackClientData(MessageItem msgItem, String clientData) {
        // The result comes from the two processors below, and it stays false for empty or invalid
        // clientData.
        boolean mIsOrigImage = false;
        try{
            if (!TextUtils.isEmpty(clientData)) {
                JSONObject jobject = new JSONObject(clientData);
                if (jobject.has("from"))
                    msgItem.setFrom(jobject.optString("from"));

                //判断图片是否是重新组装的
                mIsOrigImage = OriginalImageRelatedBasicProcesser.isReworkedOriginalPicMessageByExtData(msgItem, mIsOrigImage, jobject);


                //对于图片，含有动图，显示类型的处理
                mIsOrigImage = MessageShowTypeProtocolProcesser.isReworkedShowTypeMessageByExtData(msgItem, mIsOrigImage, jobject);

                //将clientdata的所有字段存入消息扩展信息
                Iterator<String> it = jobject.keys();
                // Every key is stored as a string through optString, so nested values are kept as
                // their JSON text and overwrite any existing extra-info entry with the same key.
                Map<String , String> map = new HashMap< String , String>();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, jobject.optString(key));
                }
                msgItem.getMsgExInfo().putAll(map);
            }
        }catch(JSONException e){
            // When clientData is not valid JSON, nothing on the message changes.
            WxLog.e("WxException",e.getMessage(),e);
        }
        return mIsOrigImage;
    }

    /**解析srvdata中的内容
     * @param msgItem
     * @param serverData
     */
    private static void unpackServerData(MessageItem msgItem,
                                         String serverData) {
        if (!TextUtils.isEmpty(serverData)) {
            try {
                JSONObject jsonObj = new JSONObject(serverData);
                if(jsonObj!= null){
                    if (jsonObj.has("security")) {
                        // security is set only when the key is present, so an earlier value is
                        // otherwise kept.
                        msgItem.setSecurity(jsonObj.optInt("security"));
                    }
                    // Tips are always set, to an empty list when there are none, so this replaces
                    // any earlier list.
                    msgItem.setSecurityTips(parseSecurityTips(jsonObj));
                }
            } catch (JSONException e) {
                WxLog.e("WxException",e.getMessage(),e);
            }
        }
    }

    /**
     * 安全提示相关的json协议的解析
     * @param msgObject
     * @return
     */
    public static List<String> parseSecurityTips(JSONObject msgObject){
        List<String> tips = new ArrayList<String>();
        if(msgObject.has("tips")){
            JSONArray array = msgObject.optJSONArray("tips");
            for(int i=0;i<array.length();i++){
                JSONObject obj = array.optJSONObject(i);

                // Entries that are not objects, lack ntf_msg, or have empty text are skipped.
                // Example: [{"ntf_msg":"a"},{"x":1},"s"] gives ["a"].
                if(obj != null && obj.has("ntf_msg")){
                    String msg = obj.optString("ntf_msg");
                    if(!WXUtil.isEmpty(msg)){
                        tips.add(msg);
                    }
                }


            }
        }
        return tips;
    }

    /**
     * 判断内容去掉空白字符后是否为空
     * @param content
     * @return
     */
    private static boolean isEmptyContent(String content){
        if(content == null){
            return true;
        }
        // Only spaces, newlines, carriage returns and tabs are removed. Example: " \n\t" counts as
        // empty, while other whitespace characters count as content.
        if(content.replace(" ","").replace("\n","").replace("\r","").replace("\t","").length() == 0){
            return true;
        }
        return false;
    }

}

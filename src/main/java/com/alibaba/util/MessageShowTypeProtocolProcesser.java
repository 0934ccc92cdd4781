/*
 * Decides whether a message is shown without a bubble and keeps that choice consistent between the
 * message's showType field, a showType=0/1 parameter in URL content, and a showType key in JSON
 * ext data. Outgoing paths write showType 1 into JSON only for the no-bubble case, while incoming
 * paths read the JSON key or scan the content text to set MessageShowType. URL rewriting goes
 * through reworkURLBasedOnShowType, which strips any existing showType parameter via
 * clearShowTypeParam before appending, so at most one remains.
 */
package com.alibaba.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.alibaba.mobileim.channel.YWEnum.MessageShowType;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler.ISendImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议：是否没有气泡的展示处理器
 *
 */
public class MessageShowTypeProtocolProcesser {

    private static final String TAG = "MesseageShowTypeProtocolProcesser";
    
    
    public static void generateExtDataToTagShowTypeForMessage(IMsg message, JSONObject jsonObject) throws JSONException {
        if(message.getShowType() == MessageShowType.WITHOUT_BUBBLE){
            jsonObject.put("showType", 1);
        }
    }
    
    public static void reworkMessageToSetShowTypeByURL(IMsg message){
        // The message becomes no-bubble if its content is an http URL with showType=1 or it is
        // already marked so; it is never reset to default here.
        if(isWithOutBubbleShowTypeJudgeByURLAndShowType(message.getContent(),message)){
            message.setShowType(MessageShowType.WITHOUT_BUBBLE);
        }
    }
    
    public static void reworkMessageShowType(ISendImageMsg localMsg ,ISendImageMsg resourceMsg){
         // The resource content is rewritten only when it has no showType text yet; in every case
         // the local message ends up with the resource's content.
         if(localMsg.getShowType() == MessageShowType.WITHOUT_BUBBLE  && !(resourceMsg.getContent()).contains("showType")){
             resourceMsg.setContent(reworkURLBasedOnShowType(resourceMsg, MessageShowType.WITHOUT_BUBBLE));
             resourceMsg.setShowType(MessageShowType.WITHOUT_BUBBLE);
         } else if(localMsg.getShowType() == MessageShowType.DEFAULT && !(resourceMsg.getContent()).contains("showType")){
             resourceMsg.setContent(reworkURLBasedOnShowType(resourceMsg, MessageShowType.DEFAULT));
             resourceMsg.setShowType(MessageShowType.DEFAULT);
         }
         localMsg.setContent(resourceMsg.getContent());
    }
    
    
    public static String reworkURLBasedOnShowType(ISendImageMsg message, MessageShowType showType){
        String result = null;
        // Sub type 0, empty content and anything URLUtil does not accept as an http or https URL
        // are returned unchanged.
        if(message.getSubType() == 0){
            result = message.getContent();
        }else if(TextUtils.isEmpty(message.getContent()) || !URLUtil.isNetworkUrl(message.getContent())){
            result = message.getContent();
        }else{
            if(showType == MessageShowType.WITHOUT_BUBBLE){
               // Stripping first means a URL already carrying showType=1 does not end up with it
               // twice.
               String cleanContent = clearShowTypeParam(message); 
                
                result = WXUtil.appendParam(cleanContent, "showType=1").toString();
            }else if(showType == MessageShowType.DEFAULT){
                result = clearShowTypeParam(message);
            }else{
                result = message.getContent();
            }
        }
        return result;
    }

    private static String clearShowTypeParam(ISendImageMsg localMsg) {
        // The &-prefixed forms are removed before the bare ones so no stray & is left; e.g. a
        // remaining a.jpg?w=2&showType=1 becomes a.jpg?w=2.
        String cleanContent = WXUtil.clearUrl(localMsg.getContent());
        cleanContent = cleanContent.replaceAll("&showType=0", "");
        cleanContent = cleanContent.replaceAll("&showType=1", "");
        cleanContent = cleanContent.replaceAll("&showType=1", "");
        cleanContent = cleanContent.replaceAll("&showType=0", "");
        cleanContent = cleanContent.replaceAll("showType=0", "");
        cleanContent = cleanContent.replaceAll("showType=1", "");
        cleanContent = cleanContent.replaceAll("showType=1", "");
        cleanContent = cleanContent.replaceAll("showType=0", "");
        cleanContent = WXUtil.removeLastQuestionMark(cleanContent);
        return cleanContent;
    }
    
    public static void useExtDataToProcessShowTypeOfCloudSyncMessage(MessageItem msgItem, JSONObject jsonObject) throws JSONException {
        JSONObject extDataObj = null;
        try {
            // extData may be a nested object or a string holding JSON; the string is parsed as a
            // fallback, and missing or unparsable extData returns with the message untouched.
            if (jsonObject.has("extData")) {
                try {
                    extDataObj = jsonObject.getJSONObject("extData");
                } catch (JSONException e) {
                    try {
                        extDataObj = new JSONObject(jsonObject.getString("extData"));
                    } catch (Exception e1) {
                        return;
                    }
                }
            } else {
                return;
            }

            // Only 0 and 1 act, each setting the show type and, for non-null content, rewriting
            // the URL to match; other values change nothing.
            if (extDataObj.has("showType")) {
                int showTypeNum = extDataObj.getInt("showType");
                if(msgItem != null){
                    if(showTypeNum == 0){
                        msgItem.setShowType(MessageShowType.DEFAULT);
                        if(msgItem.getContent() != null){
                            msgItem.setContent(reworkURLBasedOnShowType(msgItem, MessageShowType.DEFAULT));
                        }
                    }else if(showTypeNum == 1){
                        msgItem.setShowType(MessageShowType.WITHOUT_BUBBLE);
                        if(msgItem.getContent() != null){
                            msgItem.setContent(reworkURLBasedOnShowType(msgItem, MessageShowType.WITHOUT_BUBBLE));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-integer showType, is logged and swallowed, so the
            // declared JSONException never reaches callers.
            WxLog.e("WxException", e.getMessage(), e);
        }
    }

    public static boolean isReworkedShowTypeMessageByExtData(
            MessageItem message, boolean isModifiedMessage,
            JSONObject cliExtDataJsonObject) {
        if(cliExtDataJsonObject.has("showType")){
            // optInt yields 0 for a non-numeric value, which selects DEFAULT; a change is reported
            // whenever the key exists, even for other values, else the caller's flag is returned
            // as is.
            int showType = cliExtDataJsonObject.optInt("showType");
            if(showType == 0){
                message.setShowType(MessageShowType.DEFAULT);
            }else if(showType == 1){
                message.setShowType(MessageShowType.WITHOUT_BUBBLE);
            }
            isModifiedMessage = true;
        }
        return isModifiedMessage;
    }

    public static void reworkShowTypeOfMessageItem(MessageItem message) {
        generateShowType(message);
    }

    public static void generateShowType(MessageItem message) {
        // showType=1 in the content wins; showType=0 or no showType text gives DEFAULT, while null
        // or empty content, or another showType value, leaves the show type as it was.
        if(message != null && !TextUtils.isEmpty(message.getContent()) && message.getContent().contains("showType=1")){
            message.setShowType(MessageShowType.WITHOUT_BUBBLE);
        }else if(message != null && !TextUtils.isEmpty(message.getContent()) && (message.getContent().contains("showType=0") || !message.getContent().contains("showType"))){
            message.setShowType(MessageShowType.DEFAULT);
        }
    }
    
    public static boolean isExpressionBubbleRelatedType(IMsg message){
        //与表情相关的消息类型
        return message.getSubType() == 1 || message.getSubType() == 6 || message.getSubType() == 7 || message.getSubType() == 4;
    }

    /**
     * 通过URL中的showType=1或消息的showType来判断是否无气泡
     */
    public static boolean isWithOutBubbleShowTypeJudgeByURLAndShowType(String mContent, IMsg message) {
        return (mContent != null && mContent.startsWith("http")  && mContent.contains("showType=1")) || (message != null && message.getShowType() == MessageShowType.WITHOUT_BUBBLE);
    }

    public static void putShowTypeIntoJSONObj(IMsg message, JSONObject X)
            throws JSONException {
        if(message.getShowType() == MessageShowType.WITHOUT_BUBBLE){
            X.put("showType", 1);
        }
    }

    public static void setShowTypeFromJSONObj(MessageItem msgItem,JSONObject X)
            throws JSONException {
        // getInt throws when the key is missing or not numeric; only 1 changes the message, any
        // other value keeps its current show type.
        int showType = X.getInt("showType");
        if(showType == 1){
            msgItem.setShowType(MessageShowType.WITHOUT_BUBBLE);
        }
        
    }

}

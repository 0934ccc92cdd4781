/*
 * Builds and parses file-transfer messages whose payload is a file-meta string, for one-to-one and
 * group chats. Outgoing one-to-one messages get the packed FileTransferMsg bytes as MsgItem data,
 * while group ones are wrapped into a JSON message_list string. Incoming data is turned back into
 * a FileTransferMsg and its meta copied onto a MessageItem. createAndSendFileTransferMessage
 * checks the meta and builds the item, then sendFileTransferMsg copies header fields and hands it
 * to SocketChannel.
 */
package com.alibaba.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.FileTransferMsg;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.message.IFileTransferMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件传输协议的处理器
 *
 */

public class FileTransferWxSdkProcesser  {

    public static final String TAG_FILE_TRANSFER = "@ft";
    private static String TAG = "FileTransferProtocalProcesser";

    /**
     * 单聊的文件传输消息封装（一段json）
     */
    public static void packP2PFileTransferMsg(IMsg msg,MsgItem msgItem){
        // The cast fails for anything not an IFileTransferMsg, and a null or empty file meta is
        // rejected before any data is set.
        IFileTransferMsg fileTransferMsg = (IFileTransferMsg) msg;
        if(TextUtils.isEmpty(fileTransferMsg.getFileMeta())){
            throw new IllegalArgumentException("文件传输消息应该包含文件传输的内容:IFileTransferMsg#getFileMeta()");
        }
        msgItem.setData(new FileTransferMsg(fileTransferMsg.getFileMeta()).packData());
    }

    public static String packTribeFileTransferMsg(IMsg msg){
        IFileTransferMsg fileTransferMsg = (IFileTransferMsg) msg;
        if(TextUtils.isEmpty(fileTransferMsg.getFileMeta())){
            throw new IllegalArgumentException("文件传输消息应该包含文件传输的内容:IFileTransferMsg#getFileMeta()");
        }
        FileTransferMsg msgItem = new FileTransferMsg(fileTransferMsg.getFileMeta());
        // The packed bytes become a String in the platform default charset so they can travel as
        // the JSON value field.
        String value = new String(msgItem.packData());
        // Degrade text and jval are passed as null, so they end up as empty strings in the JSON.
        return pack0xd7Msg(msg.getSubType(),value,null,null);
    }

    /**
     * 封装成标准的云协议
     */
    private static String pack0xd7Msg(long sub_type,String value,String degrade_text,String jval){
        // Produces a one-entry list, e.g. sub_type 5 and value "abc" give message_list [{sub_type
        // 5, value "abc", degrade_text "", jval ""}]; nulls become empty strings so all four keys
        // are always present.
        JSONObject content = new JSONObject();
        JSONArray message_list=new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            degrade_text  = (degrade_text == null ? "" : degrade_text);
            jval = (jval == null ? "" : jval);
            value = (value== null ? "" : value);
            obj.put("sub_type",sub_type);
            obj.put("value",value);
            obj.put("degrade_text",degrade_text);
            obj.put("jval",jval);
            message_list.put(obj);
            content.put("message_list",message_list);
            return content.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void reworkCloudFileTransferMsg(MessageItem msgItem, List<IMsg> subMsgList){
        String base64String  = msgItem.getContent();
        FileTransferMsg fileTransferMsg = new FileTransferMsg();
        // The meta is copied only when unpackData returns 0; otherwise the item keeps the meta it
        // already had.
        if(fileTransferMsg.unpackData(base64String) == 0){
            msgItem.setFileMeta(fileTransferMsg.getFileMeta());
        }
    }

    public static void sendFileTransferMsg(MessageItem msgItem, IFileTransferMsg mMsg, long message_create_time, int chattype, EgoAccount wxContext,  IWxCallback callback, String targetId, int timeout, long tribeId){
        msgItem.setSubType(mMsg.getSubType());
        msgItem.setTime(mMsg.getTime());
        msgItem.setFrom(mMsg.getFrom());
        msgItem.setAuthorName(mMsg.getAuthorName());
        msgItem.setMsgExInfo(mMsg.getMsgExInfo());
        msgItem.setFileMeta(mMsg.getFileMeta());
        long time_cost = SystemClock.elapsedRealtime() - message_create_time;
        // Chat type 0 sends to targetId as a one-to-one message; any other value sends to tribeId,
        // and the other identifier is ignored.
        if(chattype == 0){
            SocketChannel.getInstance().sendP2PMessage(wxContext,callback, msgItem,targetId,timeout);
        }else {
            SocketChannel.getInstance().sendTribeMessage(wxContext,callback,tribeId, msgItem,timeout);
        }
    }


    public static void unpackP2PFileTransferMessage(List<MessageItem> msgList,MessageItem msgItem, MsgItem msg){
        // The raw bytes are decoded with the platform default charset before unpacking.
        String data = new String(msg.getData());
        unpackFileTransferMsg(msgList,msgItem,data);
    }

    public static void unpackTribeFileTransferMessage(List<MessageItem> msgList,MessageItem msgItem, String base64String){
        // Group items are forced to sub type 113 before their meta is filled in.
        msgItem.setSubType(113);
        unpackFileTransferMsg(msgList,msgItem,base64String);
    }

    public  static void unpackFileTransferMsg(List<MessageItem> msgList,MessageItem msgItem,String base64String){
        FileTransferMsg fileTransferMsg = new FileTransferMsg(base64String);
        msgItem.setFileMeta(fileTransferMsg.getFileMeta());
    }

    public static void createAndSendFileTransferMessage(EgoAccount wxContext, IWxCallback callback, IFileTransferMsg mMsg, int timeout ,int chattype, String targetId, long tribeId){
        long msgSendTime = SystemClock.elapsedRealtime();
        // Validation comes before the callback is touched, so a null message or empty meta throws
        // without any progress report.
        if(mMsg == null || TextUtils.isEmpty(mMsg.getFileMeta())){
            throw new IllegalArgumentException(" mMsg.getFileMeta() empty!");
        }
        if (callback != null) {
            // Progress is reported as 100 before the message reaches SocketChannel; a null
            // callback skips this and is still passed on to the send.
            callback.onProgress(100);
        }
        MessageItem msgItem = new MessageItem();
        msgItem.setFileMeta(mMsg.getFileMeta());
        sendFileTransferMsg(msgItem, mMsg, msgSendTime, chattype, wxContext,callback, targetId, timeout,tribeId);
    }
}

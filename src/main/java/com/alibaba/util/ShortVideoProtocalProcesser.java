/*
 * Converts short video messages between an IVideoMsg and the JSON bytes carried by a P2P MsgItem.
 * packP2PShortVideoMessage writes every video field into one JSON object under the key constants
 * and also copies the cover, size and duration onto the item itself. unpackP2PShortVideoMessage
 * reads the same keys back onto a MessageItem. The two methods share only the key constants, so a
 * key must stay the same in both directions.
 */
package com.alibaba.util;

import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IVideoMsg;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short video messages (sub type 3) in a P2P MsgItem: the data is a JSON object with the keys
 * resource, pic, size, picW, picH, duration, service and degrade_text; the item's url is the
 * cover picture, its file size and play time those of the video.
 */
public class ShortVideoProtocalProcesser {

    /**
     * Pack and unpack both use these names. If one is renamed, items packed under the old name
     * read back as "" or 0.
     */
    public static final String RESOURCE = "resource";
    public static final String PIC = "pic";
    public static final String SIZE = "size";
    public static final String PIC_W = "picW";
    public static final String PIC_H = "picH";
    public static final String DURATION = "duration";
    public static final String SERVICE = "service";
    public static final String DEGRADE_TEXT = "degrade_text";

    /** The message must be an IVideoMsg; any other IMsg throws ClassCastException. */
    public static void packP2PShortVideoMessage(IMsg msg, MsgItem msgItem) {
        IVideoMsg video = (IVideoMsg) msg;
        JSONObject json = new JSONObject();
        try {
            json.put(RESOURCE, video.getResource());
            json.put(PIC, video.getPic());
            json.put(SIZE, video.getSize());
            json.put(PIC_W, video.getPicW());
            json.put(PIC_H, video.getPicH());
            json.put(DURATION, video.getDuration());
            json.put(SERVICE, video.getService());
            json.put(DEGRADE_TEXT, video.getDegrade_text());
        } catch (JSONException e) {
            // put only fails for non-finite numbers, and every value here is an int or a string
        }
        // The item gets cover URL, size and play time outside the JSON as well. Both copies come
        // from the same getters, so they agree.
        msgItem.setUrl(video.getPic());
        msgItem.setFileSize(video.getSize());
        msgItem.setPlayTime(video.getDuration());
        // getBytes with no charset uses the platform default. Unpack decodes with new
        // String(byte[]), which also uses the default, so the two match on one device.
        msgItem.setData(json.toString().getBytes());
    }

    /**
     * Fills the video fields of messageItem from the item's JSON. Data that is not a JSON object
     * leaves them unset; msgList is not changed.
     */
    public static void unpackP2PShortVideoMessage(List<MessageItem> msgList, MessageItem messageItem, MsgItem msgItem) {
        // With no data there is nothing to read, and the item's video fields keep whatever they
        // held.
        if (msgItem.getData() == null) {
            return;
        }
        try {
            // Only this constructor can throw. The opt getters return "" for a missing string key
            // and 0 for a missing int key, so a partial JSON still sets every field.
            JSONObject json = new JSONObject(new String(msgItem.getData()));
            messageItem.setResource(json.optString(RESOURCE));
            messageItem.setPic(json.optString(PIC));
            messageItem.setSize(json.optInt(SIZE));
            messageItem.setPicW(json.optInt(PIC_W));
            messageItem.setPicH(json.optInt(PIC_H));
            messageItem.setDuration(json.optInt(DURATION));
            messageItem.setService(json.optString(SERVICE));
            messageItem.setDegrade_text(json.optString(DEGRADE_TEXT));
        } catch (JSONException e) {
            // not a video payload: the item keeps its raw content
        }
    }
}

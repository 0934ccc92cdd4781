/*
 * Converts the fields of an IDynamicPackerMsg to and from a JSON string. packData writes bizType,
 * bizUuid, opType and title, and adds originMsgId unless it equals the NOID marker. unpackData
 * reads the same keys back and copies them into the object only once all required keys have been
 * read. With the NOID marker, a message without an origin id round-trips: the id is left out when
 * packing and restored when the key is absent on unpacking.
 */
package com.alibaba.mobileim.channel.message.dynamic;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>功能: 动态消息打包者</p>
 */
public class DynamicMsgPacker implements JsonPacker {
    /**
     * The wrapped message is both the source for packData and the target of unpackData.
     */
    private IDynamicPackerMsg mDynamicPackerMsg;
    public final static String BIZTYPE = "bizType";
    public final static String BIZUUID = "bizUuid";
    public final static String OPTYPE = "opType";
    public final static String ORIGIN_MSG_ID = "originMsgId";
    public final static String TITLE = "title";
    public final static String SUMMARY = "summary";
    public final static String NO_ORIGIN_MSG_ID = "NOID";
    public DynamicMsgPacker(IDynamicPackerMsg dynamicPackerMsg)
    {
        mDynamicPackerMsg = dynamicPackerMsg;
    }

    @Override
    public String packData() {
        // An empty string is returned both for a null message and for a JSON error.
        String ret = "";
        if (mDynamicPackerMsg == null) {
            return ret;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put(BIZTYPE, mDynamicPackerMsg.getBizType());
            obj.put(BIZUUID, mDynamicPackerMsg.getBizUuid());
            obj.put(OPTYPE, mDynamicPackerMsg.getOpType());
            // The constant is on the left, so a null origin id also passes, and put with a null
            // value stores nothing.
            if (!NO_ORIGIN_MSG_ID.equals(mDynamicPackerMsg.getOriginMsgId())) {
                obj.put(ORIGIN_MSG_ID, mDynamicPackerMsg.getOriginMsgId());
            }
            obj.put(TITLE, mDynamicPackerMsg.getTitle());
            ret = obj.toString();
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            ret = "";
        }
        return ret;
    }

    @Override
    public int unpackData(String json) {
        WxLog.v("DynamicMsgPacker", json);
        String bizType = "";
        String bizUuid = "";
        String opType = "";
        String originMsgId = NO_ORIGIN_MSG_ID;
        String title = "";
        // 1 means failure and 0 means success, which is the convention callers compare against.
        int rt = 1;
        if (TextUtils.isEmpty(json)) {
            return rt;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            // When bizType, bizUuid or opType is missing, the method returns 1 and leaves the
            // message unchanged.
            if (jsonObj.has(BIZTYPE)) {
                bizType = jsonObj.getString(BIZTYPE);
            }else {
                return rt;
            }
            if (jsonObj.has(BIZUUID)) {
                bizUuid = jsonObj.getString(BIZUUID);
            } else {
                return rt;
            }
            if (jsonObj.has(OPTYPE)) {
                opType = jsonObj.getString(OPTYPE);
            } else {
                return rt;
            }
            // Only an absent key maps to NOID; a present key keeps its value, even an empty one.
            if (jsonObj.has(ORIGIN_MSG_ID)) {
                originMsgId = jsonObj.optString(ORIGIN_MSG_ID);
            } else {
                originMsgId = NO_ORIGIN_MSG_ID;
            }
            if (jsonObj.has(TITLE)) {
                title = jsonObj.getString(TITLE);
            } else {
                title = "";
            }
            // The setters run only after every read has succeeded, so a JSON error never leaves
            // the message half updated.
            mDynamicPackerMsg.setBizType(bizType);
            mDynamicPackerMsg.setBizUuid(bizUuid);
            mDynamicPackerMsg.setOpType(opType);
            mDynamicPackerMsg.setOriginMsgId(originMsgId);
            mDynamicPackerMsg.setTitle(title);

            rt = 0;
        } catch (JSONException e) {
            // On a JSON error rt stays 1 and the message is not changed.
            WxLog.e("WxException", e.getMessage(), e);
        }

        return rt;
    }
}

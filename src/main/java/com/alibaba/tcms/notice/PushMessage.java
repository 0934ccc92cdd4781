/*
 * Holds one push message's display and delivery settings plus a string map of extras, and carries
 * it between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order and types: ints, longs and strings as is, booleans as single
 * bytes, then the extras count followed by alternating key and value strings. The no-argument
 * constructor sets the icon and extras defaults, and getTitle supplies appId when no title is set.
 */
package com.alibaba.tcms.notice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unnamed.CounterHolder;

public class PushMessage implements Parcelable {
    public static final String SENDER_ID = "senderId";
    public static final String CONVERSATION_ID = "cvsId";
    public static final String RECEIVER_ID = "receiverId";

    public String appId;// 后台分配的appid
    public String title;// 通知标题，为空取appId
    public String content;// 推送内容
    public String iconUrl;// 推送图标
    public String action;// 推送数据
    public int ack;// 返回推送反馈
    public long msgId;// PUSH消息MessageId
    public long notifyTime;// 消息时间戳
    public boolean needVibrate;// 是否震动
    public boolean needRing;// 是否需要提示音
    public String eventId;// 事件id

    public int smallIconId = 0;
    public int largeIconId = 0;
    /**
     * Both this initializer and the no-argument constructor start ticketIconId at
     * CounterHolder.firstCount; the Parcel constructor overwrites it with the sent value.
     */
    public int ticketIconId = CounterHolder.firstCount;
    public int soundId;
    public String soundUriStr;

    /**
     * Both constructors leave this map non-null, which writeToParcel relies on when it writes the
     * size.
     */
    public Map<String, String> extra = new HashMap<>();

    /**
     * For example, title "" and appId "a1" returns "a1"; when both are empty, appId is returned as
     * it is, even if null.
     */
    public String getTitle() {

        if (TextUtils.isEmpty(title)) {
            return appId;
        } else {
            return title;
        }
    }

    /**
     * These two fields are declared here but are written and read after soundUriStr, near the end
     * of the parcel.
     */
    public boolean needBadger;// 是否需要角标
    public int notifyId;// Id(消息内部标记的通知id)

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    /**
     * Each read must match writeToParcel in position and type; one mismatch shifts every later
     * field and the extras count.
     */
    protected PushMessage(Parcel in) {
        ticketIconId = in.readInt();
        msgId = in.readLong();
        appId = in.readString();
        title = in.readString();
        content = in.readString();
        iconUrl = in.readString();
        action = in.readString();
        notifyTime = in.readLong();
        // Any nonzero byte reads back as true, matching the 1 or 0 written for each boolean.
        needVibrate = in.readByte() != 0;
        needRing = in.readByte() != 0;
        eventId = in.readString();
        ack = in.readInt();
        smallIconId = in.readInt();
        largeIconId = in.readInt();
        soundId = in.readInt();
        soundUriStr = in.readString();
        needBadger = in.readByte() != 0;
        notifyId = in.readInt();

        // The count sizes the map up front; if the same key were sent twice, the later value would
        // win.
        int size = in.readInt();
        extra = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            String key = in.readString();
            String value = in.readString();
            extra.put(key, value);
        }

    }

    public PushMessage() {
        ticketIconId = CounterHolder.firstCount;
        smallIconId = 0;
        largeIconId = 0;
        extra = new HashMap<>();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ticketIconId);
        dest.writeLong(msgId);
        dest.writeString(appId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(iconUrl);
        dest.writeString(action);
        dest.writeLong(notifyTime);
        dest.writeByte((byte) (needVibrate ? 1 : 0));
        dest.writeByte((byte) (needRing ? 1 : 0));
        dest.writeString(eventId);
        dest.writeInt(ack);
        dest.writeInt(smallIconId);
        dest.writeInt(largeIconId);
        dest.writeInt(soundId);
        dest.writeString(soundUriStr);
        dest.writeByte((byte) (needBadger ? 1 : 0));
        dest.writeInt(notifyId);
        // The count goes first so the constructor knows how many key and value pairs follow.
        dest.writeInt(extra.size());
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}

/*
 * Parcelable carrier of one notification's display settings (text, icon, sound, vibration, badge,
 * click intent, extras) plus the PushMessage it came from. Chained setters fill it, for example
 * new XPushNotifyMessage().setTitle(t).setContent(c).setNotifyId(3). writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, so a field added to one must be
 * added at the same place in the other. Booleans travel as ints, with 1 for true and 0 for false.
 */
package com.alibaba.tcms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.tcms.notice.PushMessage;

public class XPushNotifyMessage implements Parcelable {
    public String packageName;
    public int notifyId;
    public String ticker;
    public String title;
    public String content;
    public String soundUri;
    public int smallIconId;
    public String iconUrl;
    public boolean needVibrate;
    public boolean needSound;
    public Intent intent;
    public Bundle bundle;
    public boolean needBadger;
    public int badgerCount;
    public int notificationType;

    /**
     * Has no setter, so callers assign it directly. It is written last and read last in the
     * parcel.
     */
    public PushMessage pushMessage;

    public XPushNotifyMessage() {
        super();
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; any mismatch shifts every later
     * read and corrupts the object.
     */
    public XPushNotifyMessage(Parcel parcel) {
        super();
        packageName = parcel.readString();
        notifyId = parcel.readInt();
        ticker = parcel.readString();
        title = parcel.readString();
        content = parcel.readString();
        soundUri = parcel.readString();
        smallIconId = parcel.readInt();
        iconUrl = parcel.readString();
        // needSound comes before needVibrate here, unlike the field declarations, because that is
        // the order writeToParcel uses. Only the value 1 reads as true.
        needSound = parcel.readInt() == 1;
        needVibrate = parcel.readInt() == 1;
        // Nested parcelables need a class loader that can find their class; a null intent written
        // earlier reads back as null.
        intent = parcel.readParcelable(Intent.class.getClassLoader());
        bundle = parcel.readBundle(Bundle.class.getClassLoader());
        needBadger = parcel.readInt() == 1;
        badgerCount = parcel.readInt();
        notificationType = parcel.readInt();
        pushMessage = parcel.readParcelable(PushMessage.class.getClassLoader());
    }

    /**
     * Each setter returns this so that calls can be chained.
     */
    public XPushNotifyMessage setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public XPushNotifyMessage setNotifyId(int notifyId) {
        this.notifyId = notifyId;
        return this;
    }

    public XPushNotifyMessage setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public XPushNotifyMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public XPushNotifyMessage setContent(String content) {
        this.content = content;
        return this;
    }

    public XPushNotifyMessage setSoundUri(String soundUri) {
        this.soundUri = soundUri;
        return this;
    }

    public XPushNotifyMessage setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
        return this;
    }

    public XPushNotifyMessage setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public XPushNotifyMessage setNeedVibrate(boolean needVibrate) {
        this.needVibrate = needVibrate;
        return this;
    }

    public XPushNotifyMessage setNeedSound(boolean needSound) {
        this.needSound = needSound;
        return this;
    }

    public XPushNotifyMessage setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public XPushNotifyMessage setBundle(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    public XPushNotifyMessage setNeedBadger(boolean needBadger) {
        this.needBadger = needBadger;
        return this;
    }

    public XPushNotifyMessage setBadgerCount(int badgerCount) {
        this.badgerCount = badgerCount;
        return this;
    }

    public XPushNotifyMessage setNotificationType(int notificationType) {
        this.notificationType = notificationType;
        return this;
    }


    @Override
    public int describeContents() {
        // Returns 0 because no field is flagged as holding a file descriptor.
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<XPushNotifyMessage> CREATOR = new Creator<XPushNotifyMessage>() {
        @Override
        public XPushNotifyMessage createFromParcel(Parcel source) {
            return new XPushNotifyMessage(source);
        }

        @Override
        public XPushNotifyMessage[] newArray(int size) {
            return new XPushNotifyMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeInt(notifyId);
        parcel.writeString(ticker);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(soundUri);
        parcel.writeInt(smallIconId);
        parcel.writeString(iconUrl);
        // Encodes the boolean as 1 or 0, matching the == 1 test in the constructor.
        parcel.writeInt(needSound ? 1 : 0);
        parcel.writeInt(needVibrate ? 1 : 0);
        parcel.writeParcelable(intent, flags);
        parcel.writeBundle(bundle);
        parcel.writeInt(needBadger ? 1 : 0);
        parcel.writeInt(badgerCount);
        parcel.writeInt(notificationType);
        // pushMessage is written with flags 0 rather than the caller's flags.
        parcel.writeParcelable(pushMessage,0);
    }
}

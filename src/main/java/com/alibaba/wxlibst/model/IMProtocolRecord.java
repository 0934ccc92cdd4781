/*
 * Statistics record for one IM protocol message, holding its direction (send or receive), sequence
 * id, command id and protocol name on top of the time kept by the base class. It can be passed
 * across Android Parcels: writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.alibaba.wxlibst.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.BaseStatisticData;

public class IMProtocolRecord extends BaseStatisticData implements Parcelable {
    private int cmdId;
    private String protocolName;

    /**
     * A newly built record is stamped with the current wall-clock time in milliseconds.
     */
    public IMProtocolRecord() {
        this.setTime(System.currentTimeMillis());
    }

    /**
     * Reads time, direction, seqId, cmdId and name in exactly the order writeToParcel writes them.
     * Changing one side without the other shifts every later field.
     */
    public IMProtocolRecord(Parcel in) {
        setTime(in.readLong());
        // Direction goes through the parcel as an int: 1 means send, and any other value reads
        // back as receive.
        setSend(in.readInt() == 1 ? true : false);
        setSeqId(in.readLong());
        setCmdId(in.readInt());
        setProtocolName(in.readString());
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IMProtocolRecord{");
        // dateFormat is not declared here, so it comes from the base class. It formats the stored
        // millisecond time.
        sb.append(dateFormat.format(getTime()));
        // "Send" is padded with spaces to the width of "Receive" so logged lines line up.
        sb.append(isSend() ? ", Send   " : ", Receive");
        sb.append(", cmdId=").append(cmdId);
        sb.append(", protocolName='").append(protocolName);
        sb.append(", seqId=").append(getSeqId());
        sb.append('\'');
        sb.append('}');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getTime());
        dest.writeInt(isSend() ? 1 : 0);
        dest.writeLong(getSeqId());
        dest.writeInt(getCmdId());
        dest.writeString(getProtocolName());
    }

    public static final Creator<IMProtocolRecord> CREATOR = new Creator<IMProtocolRecord>() {
        public IMProtocolRecord createFromParcel(Parcel source) {
            return new IMProtocolRecord(source);
        }

        public IMProtocolRecord[] newArray(int size) {
            // A negative size is clamped to 0, which gives an empty array instead of a
            // NegativeArraySizeException.
            return new IMProtocolRecord[Math.max(size, 0)];
        }
    };

}

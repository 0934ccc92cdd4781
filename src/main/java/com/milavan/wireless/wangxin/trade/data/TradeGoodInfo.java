/*
 * One good in a trade, with name, price, URL, item id and the on-screen selection flag. It is
 * Parcelable so lists of it can travel through Bundles and Intents.
 */
package com.milavan.wireless.wangxin.trade.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TradeGoodInfo implements Parcelable{
    public String goodName;
    public String goodPrice;
    public String goodUrl;
    public String itemId;
    public boolean selected;

    public TradeGoodInfo() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    public TradeGoodInfo(Parcel source) {
        goodName = source.readString();
        goodPrice = source.readString();
        goodUrl = source.readString();
        itemId = source.readString();
        selected = source.readByte() == 1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodName);
        dest.writeString(goodPrice);
        dest.writeString(goodUrl);
        dest.writeString(itemId);
        // selected is stored as a byte: true writes 1 and false writes 0, and the reader treats
        // only 1 as true.
        dest.writeByte((byte)(selected ? 1 : 0));
    }

    public static final Parcelable.Creator<TradeGoodInfo> CREATOR = new Parcelable.Creator<TradeGoodInfo>() {
        @Override
        public TradeGoodInfo createFromParcel(Parcel source) {
            return new TradeGoodInfo(source);
        }

        @Override
        public TradeGoodInfo[] newArray(int size) {
            return new TradeGoodInfo[size];
        }
    };
}

/*
 * Extends the stored message row with tribe notice fields. The Cursor constructor reads them back
 * from the same columns that getContentValues writes, so a change to a column key in one must be
 * made in the other. Callers set fields through the setters before saving, and views read them
 * through the ITribeSysMsg getters.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.ITribeSysMsg;

/**
 * A tribe system notice or friend request. Besides the Message columns it keeps tribeSysMsgType,
 * changerId and tribeExtraInfo in their columns, the tribe in stringData2 and the recommender in
 * stringData3 (a notice has no audio text or file meta).
 */
public class SystemMessage extends Message implements YWSystemMessage, ITribeSysMsg {

    private String changerId;
    /**
     * 0 until set or loaded.
     */
    private int tribeSysMsgType;
    private String tribeInfo;
    private String tribeExtraInfo;
    private String recommender;

    public SystemMessage() {
    }

    /**
     * The cursor must hold changerId, tribeSysMsgType, tribeExtraInfo, stringData2 and
     * stringData3, as well as the columns Message reads.
     */
    public SystemMessage(Cursor c, EgoAccount account) {
        super(c, account);
        changerId = c.getString(c.getColumnIndex("changerId"));
        tribeSysMsgType = c.getInt(c.getColumnIndex("tribeSysMsgType"));
        tribeExtraInfo = c.getString(c.getColumnIndex("tribeExtraInfo"));
        tribeInfo = c.getString(c.getColumnIndex("stringData2"));
        recommender = c.getString(c.getColumnIndex("stringData3"));
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base row and then adds the notice fields. Because ContentValues.put
        // replaces an existing key, these puts win over any stringData2 or stringData3 value the
        // base row holds.
        ContentValues values = super.getContentValues();
        values.put("changerId", changerId);
        values.put("tribeSysMsgType", tribeSysMsgType);
        values.put("tribeExtraInfo", tribeExtraInfo);
        values.put("stringData2", tribeInfo);
        values.put("stringData3", recommender);
        return values;
    }

    /** Who made the change the notice reports. */
    @Override
    public String getChangerId() {
        return changerId;
    }

    public void setChangerId(String changerId) {
        this.changerId = changerId;
    }

    @Override
    public int getTribeSysMsgType() {
        return tribeSysMsgType;
    }

    public void setTribeSysMsgType(int tribeSysMsgType) {
        this.tribeSysMsgType = tribeSysMsgType;
    }

    @Override
    public String getTribeInfo() {
        return tribeInfo;
    }

    public void setTribeInfo(String tribeInfo) {
        this.tribeInfo = tribeInfo;
    }

    public String getTribeExtraInfo() {
        return tribeExtraInfo;
    }

    public void setTribeExtraInfo(String tribeExtraInfo) {
        this.tribeExtraInfo = tribeExtraInfo;
    }

    /** Who recommended the requester (friend requests). */
    public String getRecommender() {
        return recommender;
    }

    public void setRecommender(String recommender) {
        this.recommender = recommender;
    }
}

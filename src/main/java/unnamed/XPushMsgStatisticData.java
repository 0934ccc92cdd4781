/*
 * A record of push message statistics that moves between a database row and memory. The Cursor
 * constructor reads every column, and getContentValues writes the same column names back. The four
 * span lists travel as JSON array strings, and the message id set travels as its bracketed
 * toString text. The no-argument constructor starts a fresh record stamped with server time, and
 * isLatestToday tells whether latestTime falls in the current day; the counters are plain fields
 * the caller reads and sets.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.wxlib.util.TimeUtils;

import java.util.HashSet;

public class XPushMsgStatisticData {

    private long id;        //新建时id与latestTime为同一个值

    private String appKey;
    private String xpushVersion;

    /**
     * 开关机时间
     */
    private PowerOnOffDurationList powerOnOffDuration;
    /**
     * 网络开关时间
     */
    private NetworkOnOffDurationList networkOnOffDuration;

    /**
     * 消息接收中心在线状态
     */
    private TcmsAliveDurationList tcmsAliveOnOff;

    /**
     * 消息接收中心_连接_状态
     */
    private TcmsConnectDurationList tcmsConnectOnOff;

    /**
     * 最近记录时间
     */
    private long latestTime;

    private int msgTotalCount;
    /**
     * TCMS发送到APP的消息总量
     */
    private int msgToAppCount;
    private int msgTotalCountIncPowerOnOff;
    private int msgToAppCountIncPowerOnOff;
    private int msgToNativeCountNetOff;
    private int msgToAppCountNetOff;

    /**
     * Ids read from and written to the msgIds column; because it is a set, a repeated id is stored
     * once.
     */
    private HashSet<Long> msgIds;

    private int msgInTimeCount;
    private int msgInTimeCountNetOff;

    /**
     * Kept as an int and written to its column as given.
     */
    private int monitorHasSend;


    /**
     * Expects a cursor already placed on a row that has every column named below. Each span column
     * goes to its list's string constructor, which yields an empty list for empty text.
     */
    public XPushMsgStatisticData(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("recordId"));
        appKey = cursor.getString(cursor.getColumnIndex("appKey"));
        xpushVersion = cursor.getString(cursor.getColumnIndex("xpushVersion"));
        powerOnOffDuration = new PowerOnOffDurationList(cursor.getString(cursor.getColumnIndex("powerOnOffDuration")));
        networkOnOffDuration = new NetworkOnOffDurationList(cursor.getString(cursor.getColumnIndex("networkOnOffDuration")));
        tcmsAliveOnOff = new TcmsAliveDurationList(cursor.getString(cursor.getColumnIndex("tcmsAliveOnOff")));
        tcmsConnectOnOff = new TcmsConnectDurationList(cursor.getString(cursor.getColumnIndex("tcmsConnectOnOff")));
        latestTime = cursor.getLong(cursor.getColumnIndex("latestTime"));
        msgTotalCount = cursor.getInt(cursor.getColumnIndex("msgTotalCount"));
        msgToAppCount = cursor.getInt(cursor.getColumnIndex("msgToAppCount"));

        msgTotalCountIncPowerOnOff = cursor.getInt(cursor.getColumnIndex("msgTotalCountIncPowerOnOff"));
        msgToAppCountIncPowerOnOff = cursor.getInt(cursor.getColumnIndex("msgToAppCountIncPowerOnOff"));
        msgToNativeCountNetOff = cursor.getInt(cursor.getColumnIndex("msgToNativeCountNetOff"));
        msgToAppCountNetOff = cursor.getInt(cursor.getColumnIndex("msgToAppCountNetOff"));

        msgInTimeCount = cursor.getInt(cursor.getColumnIndex("msgInTimeCount"));
        msgInTimeCountNetOff = cursor.getInt(cursor.getColumnIndex("msgInTimeCountNetOff"));
        monitorHasSend = cursor.getInt(cursor.getColumnIndex("monitorHasSend"));
        // The column holds the text that msgIds.toString() produced in getContentValues.
        msgIds = parseMsgIds(cursor.getString(cursor.getColumnIndex("msgIds")));
    }

    /**
     * 初始化本地默认值
     */
    public XPushMsgStatisticData() {
        // Fields not assigned here, such as the IncPowerOnOff and NetOff counters, keep Java's
        // default of 0.
        appKey = "";
        xpushVersion = "20170828";
        powerOnOffDuration = new PowerOnOffDurationList("");
        networkOnOffDuration = new NetworkOnOffDurationList("");
        tcmsAliveOnOff = new TcmsAliveDurationList("");
        tcmsConnectOnOff = new TcmsConnectDurationList("");

        msgToAppCount = 0;
        msgTotalCount = 0;
        msgInTimeCount = 0;
        monitorHasSend = 0;

        msgIds = new HashSet<>();
        latestTime = ServerTime.getServerTimeSeconds();
        // id copies latestTime, so the record id is fixed at creation while latestTime can later
        // move through setLatestTime.
        id = latestTime;
    }

    // 解析HashSet.toString()的格式，如"[1, 2, 3]"
    private HashSet<Long> parseMsgIds(String msgIDs) {
        HashSet<Long> msgIds = new HashSet<>();
        // Length above 2 skips null, empty and "[]". The brackets are stripped before splitting;
        // for example, "[1, 2, 3]" becomes "1, 2, 3", and the trimmed tokens give 1, 2 and 3.
        if (!TextUtils.isEmpty(msgIDs) && msgIDs.length() > 2) {
            String[] msgIdStrs = msgIDs.substring(1, msgIDs.length() - 1).split(",");
            for (String msgIdStr : msgIdStrs) {
                try {
                    // A token that is not a number is logged and skipped, so one bad id does not
                    // drop the rest.
                    msgIds.add(Long.parseLong(msgIdStr.trim()));
                } catch (Exception e) {
                    Logger.logError("XPushMsgStatisticData", "Long.parseLong Exception:" + msgIdStr);
                }
            }
        }

        return msgIds;
    }

    /**
     * Writes every field under the column names the Cursor constructor reads, so a saved record
     * loads back with the same values; span lists go through their toString JSON forms.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("recordId", id);
        contentValues.put("appKey", appKey);
        contentValues.put("xpushVersion", xpushVersion);
        contentValues.put("powerOnOffDuration", powerOnOffDuration.toString());
        contentValues.put("networkOnOffDuration", networkOnOffDuration.toString());
        contentValues.put("tcmsAliveOnOff", tcmsAliveOnOff.toString());
        contentValues.put("tcmsConnectOnOff", tcmsConnectOnOff.toString());
        contentValues.put("latestTime", latestTime);
        contentValues.put("msgTotalCount", msgTotalCount);
        contentValues.put("msgToAppCount", msgToAppCount);
        contentValues.put("msgTotalCountIncPowerOnOff", msgTotalCountIncPowerOnOff);
        contentValues.put("msgToAppCountIncPowerOnOff", msgToAppCountIncPowerOnOff);
        contentValues.put("msgToNativeCountNetOff", msgToNativeCountNetOff);
        contentValues.put("msgToAppCountNetOff", msgToAppCountNetOff);
        contentValues.put("msgInTimeCount", msgInTimeCount);
        contentValues.put("msgInTimeCountNetOff", msgInTimeCountNetOff);
        contentValues.put("monitorHasSend", monitorHasSend);

        // HashSet.toString gives "[a, b]" text with ids in no fixed order, which is the form
        // parseMsgIds reads back; an empty set gives "[]", which reads back as empty.
        contentValues.put("msgIds", msgIds.toString());

        return contentValues;
    }


    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getXpushVersion() {
        return xpushVersion;
    }

    public void setXpushVersion(String xpushVersion) {
        this.xpushVersion = xpushVersion;
    }

    /**
     * Returns the held list object, so changes made through it, such as by obtainDuration, are
     * saved by the next getContentValues.
     */
    public PowerOnOffDurationList getPowerOnOffDuration() {
        return powerOnOffDuration;
    }

    public NetworkOnOffDurationList getNetworkOnOffDuration() {
        return networkOnOffDuration;
    }

    public TcmsAliveDurationList getTcmsAliveOnOff() {
        return tcmsAliveOnOff;
    }

    /**
     * Replaces the whole alive list; the next getContentValues saves the new list's JSON.
     */
    public void setTcmsAliveOnOff(TcmsAliveDurationList tcmsAliveOnOff) {
        this.tcmsAliveOnOff = tcmsAliveOnOff;
    }

    public TcmsConnectDurationList getTcmsConnectOnOff() {
        return tcmsConnectOnOff;
    }

    public void setTcmsConnectOnOff(TcmsConnectDurationList tcmsConnectOnOff) {
        this.tcmsConnectOnOff = tcmsConnectOnOff;
    }

    public long getLatestTime() {
        return latestTime;
    }

    /**
     * Changing latestTime moves the day that isLatestToday checks but leaves id as it was.
     */
    public void setLatestTime(long latestTime) {
        this.latestTime = latestTime;
    }

    public int getMsgTotalCount() {
        return msgTotalCount;
    }

    public void setMsgTotalCount(int msgTotalCount) {
        this.msgTotalCount = msgTotalCount;
    }

    public int getMsgToAppCount() {
        return msgToAppCount;
    }

    public void setMsgToAppCount(int msgToAppCount) {
        this.msgToAppCount = msgToAppCount;
    }

    public int getMsgInTimeCount() {
        return msgInTimeCount;
    }

    public int getMsgTotalCountIncPowerOnOff() {
        return msgTotalCountIncPowerOnOff;
    }

    public void setMsgTotalCountIncPowerOnOff(int msgTotalCountIncPowerOnOff) {
        this.msgTotalCountIncPowerOnOff = msgTotalCountIncPowerOnOff;
    }

    public int getMsgToAppCountIncPowerOnOff() {
        return msgToAppCountIncPowerOnOff;
    }

    public void setMsgToAppCountIncPowerOnOff(int msgToAppCountIncPowerOnOff) {
        this.msgToAppCountIncPowerOnOff = msgToAppCountIncPowerOnOff;
    }

    public int getMsgToNativeCountNetOff() {
        return msgToNativeCountNetOff;
    }

    public void setMsgToNativeCountNetOff(int msgToNativeCountNetOff) {
        this.msgToNativeCountNetOff = msgToNativeCountNetOff;
    }

    public int getMsgToAppCountNetOff() {
        return msgToAppCountNetOff;
    }

    public void setMsgToAppCountNetOff(int msgToAppCountNetOff) {
        this.msgToAppCountNetOff = msgToAppCountNetOff;
    }

    public void setMsgInTimeCount(int msgInTimeCount) {
        this.msgInTimeCount = msgInTimeCount;
    }

    public int getMsgInTimeCountNetOff() {
        return msgInTimeCountNetOff;
    }

    public void setMsgInTimeCountNetOff(int msgInTimeCountNetOff) {
        this.msgInTimeCountNetOff = msgInTimeCountNetOff;
    }

    /**
     * There is no setter; the constructors fix id.
     */
    public long getId() {
        return id;
    }

    public int getMonitorHasSend() {
        return monitorHasSend;
    }

    public void setMonitorHasSend(int monitorHasSend) {
        this.monitorHasSend = monitorHasSend;
    }

    /**
     * latestTime是否在今天之内
     */
    public boolean isLatestToday() {
        // Both bounds are inclusive and come from TimeUtils' current-day start and end; a
        // latestTime earlier than today's start returns false.
        return latestTime >= TimeUtils.getCurDay0ClockInSec() && latestTime <= TimeUtils.getCurDay24ClockInSec();
    }

}

/*
 * One span of the message center's actual connection, holding a connect time and a disconnect time
 * that map to a JSON object under TcmsConnectStatusOnTime and TcmsConnectStatusOffTime. Ascending
 * off-time order lets TcmsConnectDurationList treat its last element after sorting as the latest
 * span.
 */
package unnamed;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息接收中心实际连接状态
 */

public class TcmsConnectDuration implements Comparable {

    /**
     * 连接开始时间
     */
    private long onTime;
    /**
     * 连接断开时间
     */
    private long offTime;

    @Override
    public int compareTo(@NonNull Object o) {
        // Unchecked cast; comparing against another type throws ClassCastException.
        return compareByOffTime((TcmsConnectDuration) o);
    }

    /**
     * Takes the on time first and the off time second.
     */
    public TcmsConnectDuration(long onTime, long offTime) {
        this.onTime = onTime;
        this.offTime = offTime;
    }

    public TcmsConnectDuration(String jsonStr) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            // Missing keys, or a parse failure (which is logged), leave the affected fields at 0.
            if (object.has("TcmsConnectStatusOnTime")) {
                onTime = object.getLong("TcmsConnectStatusOnTime");
            }
            if (object.has("TcmsConnectStatusOffTime")) {
                offTime = object.getLong("TcmsConnectStatusOffTime");
            }
        } catch (JSONException jsonException) {
            Logger.logErrorThrowable("TcmsConnectStatusOnOff", jsonException);
        }
    }

    public long getOnTime() {
        return onTime;
    }

    public void setOnTime(long onTime) {
        this.onTime = onTime;
    }

    public long getOffTime() {
        return offTime;
    }

    public void setOffTime(long offTime) {
        this.offTime = offTime;
    }

    /**
     * 按照关闭时间正序排序，使新的时间排在后面
     */

    public int compareByOffTime(@NonNull TcmsConnectDuration d) {
        // Example: offTime 300 against 300 gives 0, and against 400 gives -1.
        return offTime > d.offTime ? 1 : (offTime == d.offTime ? 0 : -1);
    }


    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TcmsConnectStatusOnTime", onTime);
            jsonObject.put("TcmsConnectStatusOffTime", offTime);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.logErrorThrowable("TcmsConnectStatusOnOff", e);
        }
        // Reached only when a put throws; it returns the keys added so far.
        return jsonObject.toString();
    }
}

/*
 * One alive span of the message center connection, storing on and off times and mapping them to a
 * JSON object under TcmsAliveStatusOnTime and TcmsAliveStatusOffTime. Unlike the network and power
 * spans, it sorts by off time in ascending order, so the newest span ends up last.
 */
package unnamed;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class TcmsAliveDuration implements Comparable {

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
        // Unchecked cast; other argument types throw ClassCastException.
        return compareByOffTime((TcmsAliveDuration) o);
    }

    /**
     * Takes the on time first and the off time second, the reverse of the network and power span
     * constructors.
     */
    public TcmsAliveDuration(long onTime, long offTime) {
        this.onTime = onTime;
        this.offTime = offTime;
    }

    public TcmsAliveDuration(String jsonStr) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            // Absent keys, or input that fails to parse (which is logged), leave the fields at 0.
            if (object.has("TcmsAliveStatusOnTime")) {
                onTime = object.getLong("TcmsAliveStatusOnTime");
            }
            if (object.has("TcmsAliveStatusOffTime")) {
                offTime = object.getLong("TcmsAliveStatusOffTime");
            }
        } catch (JSONException jsonException) {
            Logger.logErrorThrowable("TcmsAliveStatusOnOff", jsonException);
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

    public int compareByOffTime(@NonNull TcmsAliveDuration d) {
        // Ascending order: offTime 100 against 200 returns -1, so 100 sorts first and the latest
        // span sorts last.
        return offTime > d.offTime ? 1 : (offTime == d.offTime ? 0 : -1);
    }


    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TcmsAliveStatusOnTime", onTime);
            jsonObject.put("TcmsAliveStatusOffTime", offTime);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.logErrorThrowable("TcmsAliveStatusOnOff", e);
        }
        return jsonObject.toString();
    }
}

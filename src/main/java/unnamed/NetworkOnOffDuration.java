/*
 * One network outage span with an off time and an on time, which converts to and from a JSON
 * object under NetworkOffTime and NetworkOnTime. Instances order by off time with the newest
 * first, which NetworkOnOffDurationList relies on when it sorts and takes element 0.
 */
package unnamed;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络的开启时间和关闭时间
 */

public class NetworkOnOffDuration implements Comparable {
    /**
     * 网络断开时间
     */
    private long offTime;
    /**
     * 网络恢复时间
     */
    private long onTime;

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast is unchecked, so comparing with any other type throws ClassCastException.
        return compareByOffTime((NetworkOnOffDuration) o);
    }

    public NetworkOnOffDuration(long offTime, long onTime) {
        this.offTime = offTime;
        this.onTime = onTime;
    }

    public NetworkOnOffDuration(String jsonStr) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            // A missing key, or a string that fails to parse (which is logged), leaves that field
            // at 0.
            if (object.has("NetworkOnTime")) {
                onTime = object.getLong("NetworkOnTime");
            }
            if (object.has("NetworkOffTime")) {
                offTime = object.getLong("NetworkOffTime");
            }
        } catch (JSONException jsonException) {
            Logger.logErrorThrowable("NetworkOnOff", jsonException);
        }
    }

    public long getOffTime() {
        return offTime;
    }

    public void setOffTime(long offTime) {
        this.offTime = offTime;
    }

    public long getOnTime() {
        return onTime;
    }

    public void setOnTime(long onTime) {
        this.onTime = onTime;
    }

    /**
     * 按照关闭时间倒序排序，使新的时间排在前面
     */

    public int compareByOffTime(@NonNull NetworkOnOffDuration d) {
        // Orders by off time, descending: offTime 200 against 100 returns -1, so the 200 record
        // sorts first.
        return offTime > d.offTime ? -1 : (offTime == d.offTime ? 0 : 1);
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("NetworkOnTime", onTime);
            jsonObject.put("NetworkOffTime", offTime);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.logErrorThrowable("NetworkOnOff", e);
        }
        // Reached only if a put throws; it returns whatever keys were added before the failure.
        return jsonObject.toString();
    }

}

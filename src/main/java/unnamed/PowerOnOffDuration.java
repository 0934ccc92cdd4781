/*
 * One device power-off span with an off time and an on time, converted to and from a JSON object
 * under PowerOffTime and PowerOnTime. It sorts by off time with the newest first, so
 * PowerOnOffDurationList can take element 0 after sorting as the latest span.
 */
package unnamed;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开关机时间
 */
public class PowerOnOffDuration implements Comparable {
    /**
     * 关机时间
     */
    private long offTime;
    /**
     * 开机时间
     */
    private long onTime;


    @Override
    public int compareTo(@NonNull Object o) {
        // Unchecked cast; a non-PowerOnOffDuration argument throws ClassCastException.
        return compareByOffTime((PowerOnOffDuration) o);
    }

    public PowerOnOffDuration(long offTime, long onTime) {
        this.offTime = offTime;
        this.onTime = onTime;
    }

    public PowerOnOffDuration(String jsonStr) {
        try {
            JSONObject object = new JSONObject(jsonStr);
            // Absent keys, or text that cannot be parsed (which is logged), leave the field at 0.
            if (object.has("PowerOnTime")) {
                onTime = object.getLong("PowerOnTime");
            }
            if (object.has("PowerOffTime")) {
                offTime = object.getLong("PowerOffTime");
            }
        } catch (JSONException jsonException) {
            Logger.logErrorThrowable("PowerOnOff", jsonException);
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
    public int compareByOffTime(@NonNull PowerOnOffDuration d) {
        // Example: offTime 500 against 400 gives -1, which places 500 ahead; equal off times give
        // 0.
        return offTime > d.offTime ? -1 : (offTime == d.offTime ? 0 : 1);
    }


    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PowerOnTime", onTime);
            jsonObject.put("PowerOffTime", offTime);
            return jsonObject.toString();
        } catch (Exception e) {
            Logger.logErrorThrowable("PowerOnOff", e);
        }
        // Reached only when a put throws; it returns the keys added so far.
        return jsonObject.toString();
    }
}

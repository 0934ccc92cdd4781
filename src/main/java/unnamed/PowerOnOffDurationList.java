/*
 * Holds power-off spans saved as a JSON array. It tells whether a time lies outside every span and
 * picks or creates the span to update. Unlike the network list, toString nests each span as a JSON
 * object rather than a string; the string constructor reads elements through getString and parses
 * each one again.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开关机时间的list
 */
public class PowerOnOffDurationList {
    private List<PowerOnOffDuration> durations;

    public PowerOnOffDurationList(List<PowerOnOffDuration> durations) {
        this.durations = durations;
    }

    public PowerOnOffDurationList(String jsonString) {
        durations = new ArrayList<>();
        // Null or empty input gives an empty list; on a parse error the spans read so far stay and
        // the error is logged.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int index = 0; index < jsonArray.length(); index++) {
                    PowerOnOffDuration on = new PowerOnOffDuration(jsonArray.getString(index));
                    durations.add(on);
                }
            } catch (Exception e) {
                Logger.logErrorThrowable("PowerOnOffDurationList", e);
            }
        }
    }

    public List<PowerOnOffDuration> getDurations() {
        return durations;
    }

    public PowerOnOffDuration obtainDuration(long time, boolean change) {
        if (durations == null) {
            durations = new ArrayList<>();
        }
        PowerOnOffDuration powerOnOffDuration;
        // When change is true, the list is sorted newest-first and element 0 is reused, or a (0,
        // 0) span is added if the list is empty. When change is false, a new (0, 0) span is always
        // appended and returned for the caller to fill.
        if (change) {
            if (durations.size() == 0) {
                powerOnOffDuration = new PowerOnOffDuration(0, 0);
                durations.add(powerOnOffDuration);
            } else {
                //durations 按offTime倒序排序，取offTime最大的那条记录
                Collections.sort(durations);
                powerOnOffDuration = durations.get(0);
            }
        } else {
            powerOnOffDuration = new PowerOnOffDuration(0, 0);
            durations.add(powerOnOffDuration);
        }
        return powerOnOffDuration;
    }

    public boolean isOutOfDuration(long time) {
        for (PowerOnOffDuration duration : durations) {
            // Bounds are inclusive; with no spans, every time is out of duration.
            if (time >= duration.getOffTime() && time <= duration.getOnTime()) {
                return false;
            }
        }
        return true;
    }


    @Override
    public String toString() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (PowerOnOffDuration durationList : durations) {
                jsonArray.put(new JSONObject(durationList.toString()));
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("PowerOnOffDurationList", e);
        }
        return jsonArray.toString();
    }
}

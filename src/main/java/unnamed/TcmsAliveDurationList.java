/*
 * Holds alive spans that round-trip through a JSON array of nested objects. It accepts appended
 * spans and reports whether a time sits outside all of them.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线时间的list
 */

public class TcmsAliveDurationList {
    private List<TcmsAliveDuration> durations;

    public TcmsAliveDurationList(List<TcmsAliveDuration> durations) {
        this.durations = durations;
    }

    public TcmsAliveDurationList(String input) {
        durations = new ArrayList<>();
        // Null or empty input leaves the list empty; a malformed array is logged, and whatever was
        // read before it stays.
        if (!TextUtils.isEmpty(input)) {
            try {
                JSONArray jsonArray = new JSONArray(input);
                for (int index = 0; index < jsonArray.length(); index++) {
                    TcmsAliveDuration alive = new TcmsAliveDuration(jsonArray.getString(index));
                    durations.add(alive);
                }
            } catch (Exception e) {
                Logger.logErrorThrowable("TcmsAliveDurationList", e);
            }
        }
    }

    public List<TcmsAliveDuration> getDurations() {
        return durations;
    }

    public void addDuration(TcmsAliveDuration duration) {
        // Appends the span as given, with no sort and no duplicate check.
        durations.add(duration);
    }

    public boolean isOutOfDuration(long time) {
        for (TcmsAliveDuration duration : durations) {
            // Tests the time against offTime as the lower bound and onTime as the upper bound,
            // both inclusive; an empty list gives true.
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
            for (TcmsAliveDuration duration : durations) {
                jsonArray.put(new JSONObject(duration.toString()));
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("TcmsAliveDurationList", e);
        }
        return jsonArray.toString();
    }
}

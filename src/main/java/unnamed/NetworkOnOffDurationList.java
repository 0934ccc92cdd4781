/*
 * Holds network outage spans that are restored from and saved to a JSON array string. It answers
 * whether a time falls inside any span and hands out the span a caller should update. toString
 * writes each element as a JSON string holding that span's object text, and the string constructor
 * reads each element with getString and parses it back.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class NetworkOnOffDurationList {
    private List<NetworkOnOffDuration> durations;

    public NetworkOnOffDurationList(String jsonString) {
        durations = new ArrayList<>();

        // Null or empty input gives an empty list; a parse failure is logged and keeps the spans
        // read before it.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int index = 0; index < jsonArray.length(); index++) {
                    NetworkOnOffDuration on = new NetworkOnOffDuration(jsonArray.getString(index));
                    durations.add(on);
                }
            } catch (Exception e) {
                Logger.logErrorThrowable("NetworkOnOffDurationLis", e);
            }
        }
    }

    public NetworkOnOffDurationList(List<NetworkOnOffDuration> durations) {
        this.durations = durations;
    }

    public List<NetworkOnOffDuration> getDurations() {
        return durations;
    }

    public boolean isOutOfDuration(long time) {
        for (NetworkOnOffDuration duration : durations) {
            // A time inside any span counts as inside, with both bounds included; an empty list
            // returns true.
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
            for (NetworkOnOffDuration durationList : durations) {
                jsonArray.put(durationList.toString());
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("NetworkOnOffDurationLis", e);
        }
        return jsonArray.toString();
    }


    public NetworkOnOffDuration obtainDuration(long time, boolean change) {
        if (durations == null) {
            durations = new ArrayList<>();
        }

        NetworkOnOffDuration networkOnOffDuration;
        // With change set, the span with the largest off time is reused, or a (0, 0) span is
        // created when none exists; otherwise a fresh (0, 0) span is appended. The sort reorders
        // the shared list in place.
        if (change) {
            if (durations.size() == 0) {
                networkOnOffDuration = new NetworkOnOffDuration(0, 0);
                durations.add(networkOnOffDuration);
            } else {
                //按offTime倒序排序，取offTime最大的那条记录
                Collections.sort(durations);
                networkOnOffDuration = durations.get(0);
            }

        } else {
            networkOnOffDuration = new NetworkOnOffDuration(0, 0);
            durations.add(networkOnOffDuration);
        }
        return networkOnOffDuration;
    }

}

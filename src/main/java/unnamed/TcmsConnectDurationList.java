/*
 * Keeps connection spans stored as a JSON array whose elements are each span's object text as a
 * string. It answers whether a time lies outside every span and chooses the span a caller should
 * update next. obtainDuration sorts the shared list in place by ascending off time and treats the
 * last element as the latest span.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.wxlib.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * 连接时间的list
 */

public class TcmsConnectDurationList {
    private List<TcmsConnectDuration> durations;

    public TcmsConnectDurationList(String jsonString) {
        durations = new ArrayList<>();

        // Null or empty input gives an empty list; a parse error is logged and the spans read
        // before it are kept.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int index = 0; index < jsonArray.length(); index++) {
                    TcmsConnectDuration on = new TcmsConnectDuration(jsonArray.getString(index));
                    durations.add(on);
                }
            } catch (Exception e) {
                Logger.logErrorThrowable("TcmsConnectDurationList", e);
            }
        }
    }

    public TcmsConnectDurationList(List<TcmsConnectDuration> durations) {
        this.durations = durations;
    }

    public List<TcmsConnectDuration> getDurations() {
        return durations;
    }

    public boolean isOutOfDuration(long time) {
        for (TcmsConnectDuration duration : durations) {
            // Both ends are inclusive, with offTime as the lower bound; no spans means true.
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
            for (TcmsConnectDuration durationList : durations) {
                jsonArray.put(durationList.toString());
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("TcmsConnectDurationList", e);
        }
        return jsonArray.toString();
    }


    public TcmsConnectDuration obtainDuration(long time, boolean change) {
        if (durations == null) {
            durations = new ArrayList<>();
        }

        TcmsConnectDuration duration;
        if (change) {
            //若无记录，新建一条，offTime初始值为本日0点对应的秒数；若有，取offTime最大的一条
            if (durations.size() == 0) {
                //offTime为本日0点
                duration = new TcmsConnectDuration(0, TimeUtils.getCurDay0ClockInSec());
                durations.add(duration);
            } else {
                //durations 按offTime正序排序，取offTime最大的那条记录
                Collections.sort(durations);
                duration = durations.get(durations.size() - 1);
            }
        } else {
            // With change false and no spans, a (0, 0) span is created and stored.
            if (durations.size() == 0) {
                duration = new TcmsConnectDuration(0, 0);
                durations.add(duration);
            } else {
                Collections.sort(durations);
                TcmsConnectDuration tempDuration = durations.get(durations.size() - 1);
                // The latest span is reused only while it has an off time but no on time yet;
                // otherwise a new (0, 0) span is appended. Example: a latest span of (on 0, off
                // 300) is returned as is, while (on 320, off 300) leads to a new span.
                if (tempDuration.getOffTime() > 0 && tempDuration.getOnTime() == 0) {
                    duration = tempDuration;
                } else {
                    duration = new TcmsConnectDuration(0, 0);
                    // A new span's off time is 0, so the next sort places it first rather than
                    // last until its off time is set.
                    durations.add(duration);
                }
            }

        }
        return duration;
    }

    public void addDuration(TcmsConnectDuration duration) {
        durations.add(duration);
    }
}

/*
 * Keeps per-key heartbeat frequencies in memory and persists them as JSON under
 * "push_heart_freq_key" through PersistManager. initInstance must run first: it creates the
 * singleton, stores the Context and loads the map, and until then getInstance returns null.
 * getHeartFreq falls back to 300 for missing or zero entries. setHeartFreq rewrites the whole
 * stored JSON on every change.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wxlib.store.PersistManager;

import java.util.HashMap;
import java.util.Map;

public class HeartbeatManager {

    private Map<String, Integer> heartFreqMap;

    private Context context;

    private HeartbeatManager() {
        heartFreqMap = null;
    }

    /**
     * Null until initInstance runs. Once set it is never replaced, so a Context passed in later
     * calls is ignored.
     */
    public static HeartbeatManager instance = null;

    public static synchronized HeartbeatManager getInstance() {
        return instance;
    }

    public synchronized static HeartbeatManager initInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatManager();
            instance.context = context;
            loadHeartFreqMap();
        }
        return instance;
    }

    private static void loadHeartFreqMap() {
        Logger.info("HeartbeatManager", "beagin init heartMap------");
        instance.heartFreqMap = new HashMap<>();
        String Js = PersistManager.getInstance().getString(instance.context, "push_heart_freq_key", "");
        Logger.info("HeartbeatManager", "heatJson is:" + Js);
        // When nothing usable is stored, the empty map is serialized and saved so that later loads
        // find a JSON object.
        if (TextUtils.isEmpty(Js) || Js.equals("{}")) {
            Js = MapJsonParser.getInstance().toJsonString(instance.heartFreqMap);
            PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", Js);
        } else {
            instance.heartFreqMap = MapJsonParser.getInstance().parseIntMap(Js);
            // If the stored JSON parsed to no entries, the key is reset to an empty string, so the
            // next load takes the branch above.
            if (instance.heartFreqMap.isEmpty()) {
                PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", "");
            }
        }

    }

    public Integer getHeartFreq(String key) {
        Integer freq = heartFreqMap.get(key);
        // A missing or zero entry defaults to 300; for example, getHeartFreq("x") with no "x"
        // stored returns 300.
        if (freq == null || freq == 0) {
            freq = 300;
        }
        return freq;
    }

    public void setHeartFreq(String key, int freq) {
        heartFreqMap.put(key, freq);
        String Js = MapJsonParser.getInstance().toJsonString(instance.heartFreqMap);
        PersistManager.getInstance().putString(context, "push_heart_freq_key", Js);
    }
}

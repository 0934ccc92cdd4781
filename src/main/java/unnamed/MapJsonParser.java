package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapJsonParser {
    public static final MapJsonParser INSTANCE = new MapJsonParser();

    public static MapJsonParser getInstance() {
        return INSTANCE;
    }

    public Map<String, Integer> parseIntMap(String jsonStr) {
        Map<String, Integer> regMap = new HashMap<>();

        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            JSONArray nameArray = jsonRoot.names();
            for (int i = 0; i < nameArray.length(); ++i) {
                String key = nameArray.getString(i);
                int value = jsonRoot.getInt(key);
                regMap.put(key, value);
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("MapJsonParser", e);
        }

        return regMap;
    }

    public String toJsonString(Map<String, Integer> dataMap) {
        JSONObject jsonRoot = new JSONObject();
        if (dataMap == null) {
            return jsonRoot.toString();
        }

        try {
            for (Map.Entry<String, Integer> entry : dataMap.entrySet()) {
                jsonRoot.put("" + entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("MapJsonParser", e);
        }
        return jsonRoot.toString();
    }
}

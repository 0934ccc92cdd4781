package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    private static final JsonHelper INSTANCE = new JsonHelper();

    public static JsonHelper getInstance() {
        return INSTANCE;
    }

    public Map<String, ClientRegInfo> fromJson(String jsonStr) {
        Map<String, ClientRegInfo> regMap = new HashMap<>();

        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            JSONArray nameArray = jsonRoot.names();
            for (int i = 0; i < nameArray.length(); ++i) {
                String key = nameArray.getString(i);
                String value = jsonRoot.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    ClientRegInfo info = parseRegInfo(value);
                    if (info != null) {
                        regMap.put(key, info);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("ClientRegInfoParser", e);
        }

        return regMap;
    }

    private ClientRegInfo parseRegInfo(String jsonStr) {
        ClientRegInfo info = null;
        try {
            JSONObject jsonRoot = new JSONObject(jsonStr);
            info = new ClientRegInfo();
            info.disabled = jsonRoot.getBoolean("disable");
            info.clientPriority = jsonRoot.getInt("clientPriority");
            if (jsonRoot.has("servicePriority")) {
                info.servicePriority = jsonRoot.getInt("servicePriority");
            }
            if (jsonRoot.has("appKey")) {
                info.appKey = jsonRoot.getString("appKey");
            }
            info.regTime = jsonRoot.getLong("regTime");
        } catch (Exception e) {
            info = null;
            Logger.logErrorThrowable("ClientRegInfoParser", e);
        }
        return info;
    }

    public String toJson(Map<String, ClientRegInfo> dataMap) {
        if (dataMap == null) {
            return null;
        }

        JSONObject jsonRoot = new JSONObject();
        try {
            for (Map.Entry<String, ClientRegInfo> entry : dataMap.entrySet()) {
                jsonRoot.put(entry.getKey(), entry.getValue().toString());
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("ClientRegInfoParser", e);
        }
        return jsonRoot.toString();
    }
}

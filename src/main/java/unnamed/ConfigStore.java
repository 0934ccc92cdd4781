/*
 * Keeps a per-user, in-memory cache of JSON config files, backed by the "YWConfigs" preferences,
 * where each preference key is the user id followed by the file name. initConfig loads a user's
 * entries into configCache at most once, and putConfig updates the cache and writes the entry back
 * to preferences. getConfig and getSign read only the cache, so they find nothing for a user until
 * initConfig or putConfig has filled it. getConfig and putConfig accept only "im.common" and file
 * names that start with the current app's prefix.
 */
package unnamed;

import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {
    /**
     * Maps a user id to a map from file name to parsed config object; the inner maps are plain
     * HashMaps.
     */
    private static Map<String, HashMap<String, JSONObject>> configCache;
    /**
     * Holds the user ids whose preferences initConfig has already loaded.
     */
    private static Map<String,Boolean> loadedFlags;

    /**
     * Synchronized so that concurrent initConfig calls create the maps only once and load each
     * user only once.
     */
    public synchronized static void initConfig(final String userId) {

        if (configCache == null) {
            configCache = new ConcurrentHashMap<String, HashMap<String, JSONObject>>();
        }
        if (loadedFlags == null) {
            loadedFlags = new ConcurrentHashMap<String, Boolean>();
        }
        // The flag is set before the load begins, so a load that throws part-way is not repeated
        // on a later call.
        if (loadedFlags.get(userId) == null || loadedFlags.get(userId) == false) {
            loadedFlags.put(userId,true);
            Map<String, ?> settings = IMPrefsTools.getPreferences(SysUtil.sApp, "YWConfigs").getAll();
            HashMap<String, JSONObject> hashMap = new HashMap<String, JSONObject>();

            for (Map.Entry<String, ?> entry : settings.entrySet()) {

                // Keys are the user id followed by the file name; for example, for user "abc" the
                // key "abcim.common" gives the file "im.common".
                if (entry.getKey().startsWith(userId)) {
                    String fileName = entry.getKey().substring(userId.length());
                    String json = (String) entry.getValue();
                    try {
                        JSONObject configObject = new JSONObject(json);
                        hashMap.put(fileName, configObject);
                    } catch (JSONException e) {
                        WxLog.e("ConfigManager", "initConfig failed:" + json);
                    }
                }
            }
            configCache.put(userId, hashMap);
        }
    }

    /**
     * Returns "" when there is no cache, when the user or file is absent, or when the file has no
     * "sign" string. This method does not check the file name against isAllowedConfig.
     */
    public static String getSign(final String userId, final String fileName) {
        String sign = "";
        if (configCache == null) {
            return sign;
        }
        if (!configCache.containsKey(userId) || !configCache.get(userId).containsKey(fileName)) {
            return sign;
        }

        JSONObject object = configCache.get(userId).get(fileName);
        try {
            sign = object.getString("sign");
        } catch (JSONException e) {
        }

        return sign;
    }


    /**
     * The file's "data" member is itself a JSON string, which is parsed again on every call before
     * the key is read. For example, {"data":"{\"enable_chatmenu\":\"0\"}"} gives "0" for the key
     * "enable_chatmenu". The method returns null when there is no cache, when the file is not
     * allowed, or when the user, the file, "data" or the key is absent.
     */
    public static String getConfig(String userId, String fileName, String key) {
        String value = null;
        if (configCache == null) {
            Log.e("ConfigManager","configCache null");
            return value;
        }

        if (!isAllowedConfig(fileName)) {
            return null;
        }

        if (configCache.containsKey(userId) && configCache.get(userId).containsKey(fileName)) {
            JSONObject jsonObject = configCache.get(userId).get(fileName);
            try {
                if (jsonObject.has("data")) {
                    String data = jsonObject.getString("data");
                    JSONObject dataObj = new JSONObject(data);
                    if (dataObj.has(key)) {
                        value = dataObj.getString(key);
                    } else {
                        WxLog.e("ConfigManager", "No value for " + key);
                    }
                }
            } catch (JSONException e) {
                WxLog.e("ConfigManager", e.getMessage(), e);
            }
        }else{
            if(!configCache.containsKey(userId)){
                WxLog.e("ConfigManager","configCache not contain " +userId + " "+key);
            }else{
                WxLog.e("ConfigManager","configCache not contain " +fileName + " "+key+" "+configCache.get(userId).size());
            }
        }
        return value;
    }

    /**
     * Does nothing for a file name that isAllowedConfig rejects. It does not set loadedFlags, so a
     * later initConfig still loads this user's entries from preferences.
     */
    public static void putConfig(String userId, String fileName, JSONObject jsonObject) {
        if (!isAllowedConfig(fileName)) {
            return;
        }

        if (configCache == null) {
            configCache = new ConcurrentHashMap<String, HashMap<String, JSONObject>>();
        }
        HashMap<String, JSONObject> hashMap;
        if (configCache.containsKey(userId)) {
            hashMap = configCache.get(userId);
        } else {
            hashMap = new HashMap<String, JSONObject>();
            configCache.put(userId, hashMap);
        }
        hashMap.put(fileName, jsonObject);
        // Stored under userId + fileName, the same key format that initConfig splits apart.
        IMPrefsTools.getPreferences(SysUtil.sApp,"YWConfigs").edit().putString(userId+fileName, jsonObject.toString()).apply();

    }

    /**
     * "im.common" is always allowed. Other names must start with the app's prefix: "qn" for ids 1
     * and 164738, "wx" for 2 and "tb" for 3. Any other app id falls back to "unknown", so, for
     * example, "qn.common" passes under id 164738 but fails under id 7.
     */
    private static boolean isAllowedConfig(final String fileName) {
        if (fileName.equals("im.common")) return true;

        String prefixInConfig = "unknown";
        switch (IMChannel.getAppId()) {
            case 1:
                prefixInConfig = "qn";
                break;
            case 164738:
                prefixInConfig = "qn";
                break;
            case 2:
                prefixInConfig = "wx";
                break;
            case 3:
                prefixInConfig = "tb";
                break;
            default:
                break;
        }
        return fileName.startsWith(prefixInConfig);
    }
}

/*
 * Push server settings for the online environment, with a cached push endpoint list in
 * tcms_setting_sp that expires one day after it was stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class OnlineEnv implements PushServerConfig {

    @Override
    public String getServerAddress() {
        return "default.push.example";
    }

    @Override
    public String getAllotUrl() {
        return "allot.push.example";
    }

    @Override
    public String getPushIpList(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences pref = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        // Defaulting to now gives a list that was never stamped an age of 0, so it is returned as
        // stored.
        long setTime = pref.getLong("push_ip_list_online_set_time_key", now);
        // 缓存的ip列表超过一天则失效
        if (now - setTime > 86400000L) {
            return "";
        }
        return pref.getString("push_ip_list_openim_online_key", "");
    }


    @Override
    public void setPushIpList(Context context, String address) {
        SharedPreferences pref = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        String old = pref.getString("push_ip_list_openim_online_key", "");
        // An unchanged list is not rewritten, so its timestamp is not refreshed: a list stored at
        // hour 0 and set again at hour 23 still expires after hour 24.
        if (!TextUtils.isEmpty(old) && old.equals(address)) {
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("push_ip_list_openim_online_key", address);
        edit.putLong("push_ip_list_online_set_time_key", System.currentTimeMillis());
        edit.apply();
    }
}

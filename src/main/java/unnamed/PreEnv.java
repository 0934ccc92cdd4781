/*
 * Push server settings for the PRE environment; its endpoint list lives in the default shared
 * preferences under push_ip_list_pre_key and has no expiry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreEnv implements PushServerConfig {
    @Override
    public String getServerAddress() {
        return "203.0.113.10:443";
    }

    @Override
    public String getAllotUrl() {
        return "";
    }

    @Override
    public String getPushIpList(Context context) {
        // Uses the default preferences, unlike the tcms_setting_sp file the other environments
        // use; returns empty when nothing was stored.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("push_ip_list_pre_key","");
    }

    @Override
    public void setPushIpList(Context context, String address) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("push_ip_list_pre_key", address);
        edit.apply();
    }
}

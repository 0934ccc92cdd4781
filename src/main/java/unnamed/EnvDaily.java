/*
 * Push server settings for the daily environment: a fixed server and fixed endpoints, plus an
 * extra endpoint list kept in the tcms_setting_sp preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class EnvDaily implements PushServerConfig {

    @Override
    public String getServerAddress() {
        return "10.125.5.71";
    }

    @Override
    public String getAllotUrl() {
        return "";
    }

    @Override
    public String getPushIpList(Context context) {
        SharedPreferences pref = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        // The fixed endpoints always come first, and whatever setPushIpList stored under
        // push_ip_list_dev_key is appended after them.
        return "10.125.5.71:13000,10.125.5.71:80,10.125.5.71:443," + pref.getString("push_ip_list_dev_key", "");
    }

    @Override
    public void setPushIpList(Context context, String address) {
        SharedPreferences pref = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("push_ip_list_dev_key", address);
        edit.apply();
    }
}

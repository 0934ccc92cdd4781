/*
 * Test-environment push settings with a fixed host:port server address and dispatch host. The
 * backup IP list is stored in the private "tcms_setting_sp" preferences file, not in the default
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class TestServerConfig implements PushServerConfig {
    @Override
    public String getServerAddress() {
        return "push-test.example:13000";
    }

    @Override
    public String getAllotUrl() {
        return "dispatch.push-test.example";
    }

    @Override
    public String getPushIpList(Context context) {
        // Returns an empty string when nothing has been stored.
        SharedPreferences sp = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        return sp.getString("push_ip_list_test_key", "");
    }

    @Override
    public void setPushIpList(Context context, String ipList) {

        // Must use the same file name and key as getPushIpList, or the stored list will not be
        // read back.
        SharedPreferences sp = context.getSharedPreferences("tcms_setting_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("push_ip_list_test_key", ipList);
        // apply makes the value visible to getPushIpList at once but writes it to disk in the
        // background.
        edit.apply();
    }

}

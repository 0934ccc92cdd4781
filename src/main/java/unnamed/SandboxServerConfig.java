/*
 * Sandbox push settings with a hard-coded host:port server address and an allot host; the backup
 * IP list is kept in the app's default SharedPreferences under a sandbox-only key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SandboxServerConfig implements PushServerConfig {
    @Override
    public String getServerAddress() {
        return "203.0.113.10:443";
    }

    @Override
    public String getAllotUrl() {
        return "203.0.113.10";
    }

    @Override
    public String getPushIpList(Context context) {
        // Returns an empty string when no list has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "push_ip_list_sandbox_key", "");
    }

    @Override
    public void setPushIpList(Context context, String ipList) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("push_ip_list_sandbox_key", ipList);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}

/*
 * Per-environment push server settings: a fixed server address and allot URL, plus a
 * Context-backed store for the backup IP list string.
 */
package unnamed;

import android.content.Context;

public interface PushServerConfig {
    String getServerAddress();

    String getAllotUrl();
    /**
     * 设置备用IP地址存储。
     * */
    public void setPushIpList(Context context, String ipList);

    /**
     * 获取备用IP地址。
     * */
    public String getPushIpList(Context context);

}

/*
 * Holds xPush switches backed by the XPushConfigs shared preferences, with the static fields as
 * fallback defaults.
 */
package unnamed;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashSet;
import java.util.Set;

public class XPushConfig {
    private static boolean xPushEnabled = true;
    private static boolean relyOnXPush = true;
    private static Set<Integer> pushAppIds = new HashSet<>();

    /**
     * 获取是否开启xPush<br>
     *
     * @return true表示启动xPush，否则禁用xPush通道
     */
    public static boolean isXPushEnable() {
        // The log shows the value held before the preference is read. The read result then
        // replaces the field, so when the key is absent the last value seen is kept.
        WxLog.d("PushManager", "isXPushEnable:" + xPushEnabled);
        xPushEnabled = IMPrefsTools.getPreferences(SysUtil.sApp, "XPushConfigs").getBoolean("enableXPush", xPushEnabled);
        return xPushEnabled;
    }

    /**
     * 设置是否完全依赖xPush<br>
     *
     * @param relyOnXPush true表示只依赖xPush
     */
    public static void setRelyOnXPush(boolean relyOnXPush) {
        WxLog.d("PushManager", "setRelyOnXPush:" + relyOnXPush);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following isRelyOnXPush already reads the new value; the field is set as well.
        IMPrefsTools.getPreferences(SysUtil.sApp, "XPushConfigs").edit().putBoolean("relyOnXPush", relyOnXPush).apply();
        XPushConfig.relyOnXPush = relyOnXPush;
    }

    /**
     * 是否完全依赖xPush
     *
     * @return true表示只依赖xPush
     */
    public static boolean isRelyOnXPush() {
        WxLog.d("PushManager", "isRelyOnXPush:" + relyOnXPush);
        relyOnXPush = IMPrefsTools.getPreferences(SysUtil.sApp, "XPushConfigs").getBoolean("relyOnXPush", relyOnXPush);
        return relyOnXPush;
    }

    /**
     * 获取启用xPush通道的appId
     *
     * @return 返回xPush推送通道的appId
     */
    public static Set<Integer> getPushAppIds() {
        // Returns the live set itself, initially empty, so changes made through it are shared by
        // every caller.
        return pushAppIds;
    }
}

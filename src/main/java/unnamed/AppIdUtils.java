/*
 * Tells whether the channel's static app id equals 1.
 */
package unnamed;

import com.alibaba.mobileim.channel.IMChannel;

public class AppIdUtils {

    private static String TAG = "DeviceProtocalProcesser";

    public static boolean isMainAppId() {
        return IMChannel.sAppId == 1;
    }
}

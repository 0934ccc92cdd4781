/*
 * Builds a map of device and app details. OS release, brand and model are always added; package
 * name, version name and version code are added when a context is given and its package info can
 * be read.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes this client for messages sent to the feedback account (ChatConversation adds the
 * entries to the message's "feedback_info").
 */
public class FeedbackHelper {

    /**
     * A new, modifiable map on every call: the caller adds its own entries to it.
     */
    public Map<String, String> getFeedbackInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("device_brand", Build.BRAND);
        info.put("device_model", Build.MODEL);
        if (context != null) {
            // Any exception while reading the package info is caught, which leaves only the three
            // device entries.
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                info.put("app_package", pi.packageName);
                info.put("app_version", pi.versionName);
                // versionCode is an int stored as its decimal string; for example, 42 becomes
                // "42".
                info.put("app_version_code", String.valueOf(pi.versionCode));
            } catch (Exception e) {
                // package info missing: only the device entries
            }
        }
        return info;
    }
}

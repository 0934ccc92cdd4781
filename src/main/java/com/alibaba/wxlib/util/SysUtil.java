/*
 * Holds the SDK's process-wide static state and the helpers around it. The Application is set by
 * setApplication, and most methods dereference it without a null check, so that call must come
 * first. Process checks resolve the current process name through a chain of fallbacks, cache it,
 * and compare it with the manifest's main process or the push-service suffix. The channel domain
 * is kept in a private preferences file, and the private channel number is derived from it.
 * Log-line tracking forwards errors and warnings to AppMonitorWrapper as failed alarms.
 */
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.alibaba.wxlib.config.StorageConstant;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Process-wide state of the SDK: the Application, process checks, launcher intent, manifest
 * meta-data, and the switches the channel and push code read.
 */
public class SysUtil {

    /**
     * Class name matched against running services to detect the push service of a package.
     */
    private static final String TCMS_SERVICE = "com.alibaba.tcms.service.TCMSService";
    /**
     * Process-name suffix that marks the push-service process, as in package:TcmsService.
     */
    private static final String TCMS_PROCESS_SUFFIX = ":TcmsService";

    /**
     * Null until setApplication; isDebug and isMainProcess then return false, while most other
     * methods dereference it directly.
     */
    public static Application sApp;
    /** The file log (LogHelper) is written only while this is set. */
    public static boolean sEnableLogToFile = true;
    /** Errors logged in the main process are also committed as monitoring alarms. */
    public static boolean UPLOAD_ERROR_LOG = true;
    /** Signature and ttid of the host build; push commands are prefixed with them. */
    public static String sSignature;
    public static String sTTID;
    /** Transport bits; bit 0: messages also come through the push service (TCMSService). */
    public static int sInetMode = 1;
    /** The channel's app id; read from the stored "_appid" when the application is set. */
    public static int sAPPID;
    /** Data network type the TCP channel runs on; 0 means none. */
    public static int sDataNetworkTypeOfTcp;

    /**
     * Once non-null, the first resolved name is returned for the rest of the process without
     * another lookup.
     */
    private static String sCurProcessName;
    /**
     * In memory only, so it is false again after a process restart.
     */
    private static boolean sShouldKeepForeground;

    public static void setApplication(Application application) {
        sApp = application;
        // Stored as a long; the cast keeps the low 32 bits, and a missing key gives 0.
        sAPPID = (int) IMPrefsTools.getLongPrefs(application, "_appid", 0);
    }

    public static Application getApplication() {
        return sApp;
    }

    public static boolean isDebug() {
        // Reads the debuggable flag of the running app's manifest, so it follows the build type.
        return sApp != null && (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAppkey() {
        return IMPrefsTools.getStringPrefs(sApp, "_appkey");
    }

    public static String getLogPath() {
        return StorageConstant.getLogPath();
    }

    // ---------------------------------------------------------------- processes

    public static String getCurProcessName(Context context) {
        if (sCurProcessName != null) {
            return sCurProcessName;
        }
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        // First fallback: find this pid among the running app processes; the list may be null or
        // lack the entry.
        if (name == null && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        // Second fallback: the kernel's command line for this pid.
        if (name == null) {
            name = readCmdline();
        }
        // Last resort is the package name. With a null context the name stays null, and null is
        // cached, so a later call tries the whole chain again.
        if (name == null && context != null) {
            name = context.getPackageName();
        }
        sCurProcessName = name;
        return name;
    }

    /**
     * Reads up to 256 bytes of /proc/<pid>/cmdline and returns the text before the first NUL byte;
     * an empty or unreadable file gives null.
     */
    private static String readCmdline() {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + Process.myPid() + "/cmdline");
            byte[] buf = new byte[256];
            int len = in.read(buf);
            // read returns -1 on an empty file, so the loop does not run, end stays 0 and null is
            // returned.
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buf, 0, end) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static String getMainProcessName(Context context) {
        // processName from the manifest's application entry, with the package name used when it is
        // absent.
        String name = context.getApplicationInfo().processName;
        return name != null ? name : context.getPackageName();
    }

    public static boolean isMainProcess() {
        // Equal names mean the main process; e.g. com.x equals com.x, while com.x:TcmsService does
        // not.
        return sApp != null && getMainProcessName(sApp).equals(getCurProcessName(sApp));
    }

    public static boolean isTCMSServiceProcess(Context context) {
        String name = getCurProcessName(context);
        // e.g. com.x:TcmsService matches; a name that could not be resolved counts as not the
        // service process.
        return name != null && name.endsWith(TCMS_PROCESS_SUFFIX);
    }

    /**
     * True when the push service of the given package is running.
     */
    public static boolean isTcmsServiceExist(String packageName) {
        ActivityManager am = (ActivityManager) sApp.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // The package is compared too, because the same service class name can run under
                // several packages.
                if (TCMS_SERVICE.equals(info.service.getClassName())
                        && info.service.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a process of the package is running.
     */
    public static boolean isAppAlive(String packageName) {
        ActivityManager am = (ActivityManager) sApp.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches the main process by exact name, or any secondary process named
                // package:suffix; the colon keeps com.a from matching com.ab.
                if (info.processName.equals(packageName) || info.processName.startsWith(packageName + ":")) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- app and system

    /**
     * MAIN intent for the package, aimed at its launcher activity when it has one.
     */
    public static Intent getLauncherIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        // Looks only at launcher activities of that package; when there are several, the first is
        // used.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            // When nothing resolves, the intent keeps only the package and no component.
            intent.setComponent(new ComponentName(packageName, list.get(0).activityInfo.name));
        }
        return intent;
    }

    /**
     * String meta-data of the application's manifest entry, or null.
     */
    public static String readMetaDataFromApplication(String key) {
        try {
            ApplicationInfo info = sApp.getPackageManager().getApplicationInfo(sApp.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // containsKey skips absent keys; String.valueOf also turns integer or boolean
            // meta-data into text.
            if (metaData != null && metaData.containsKey(key)) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SysUtil", e);
        }
        return null;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A null manager or no active network means unavailable, and so does a network that is not
        // yet connected.
        return info != null && info.isConnected();
    }

    public static boolean isNotificationEnabled() {
        NotificationManager nm = (NotificationManager) sApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24 notifications count as enabled, and the short-circuit keeps nm from being
        // called there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled();
    }

    /**
     * startService that logs instead of throwing (background start limits, missing service).
     */
    public static ComponentName startServiceSafely(Intent intent) {
        try {
            // Any Throwable is caught here, for example an IllegalStateException from background
            // start limits or a SecurityException; it is logged and null is returned.
            return sApp.startService(intent);
        } catch (Throwable e) {
            Log.w("SysUtil", "startService failed: " + intent, e);
            return null;
        }
    }

    /**
     * Calls a static void method by reflection; false when the class or method is missing or it
     * throws.
     */
    public static boolean invokeVoidStaticMethod(String className, String methodName, Class<?>[] paramTypes,
                                                 Object[] params) {
        try {
            // getDeclaredMethod finds only methods declared on that class itself, of any access,
            // and not inherited ones; setAccessible lets private ones be called.
            Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            // The receiver is null because the method is static, and its return value is
            // discarded.
            method.invoke(null, params);
            return true;
        } catch (Throwable e) {
            Log.w("SysUtil", "invoke " + className + "." + methodName + " failed: " + e);
            return false;
        }
    }

    /**
     * The call stack of the caller as text, one frame a line, leaving out the innermost skip
     * frames above it and frames whose class starts with excludePrefix.
     */
    public static String getCallStack(int skip, String excludePrefix) {
        // With skip 0 the output starts at the caller's frame; with skip 1 it starts at the
        // caller's caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // 0 is getStackTrace, 1 this method, 2 the caller
        for (int i = 2 + skip; i < stack.length; i++) {
            // Frames matching the prefix are skipped wherever they occur in the stack, not only at
            // the top.
            if (excludePrefix != null && stack[i].getClassName().startsWith(excludePrefix)) {
                continue;
            }
            // Each frame is prefixed by a newline and a tab, so the text starts with a newline and
            // is empty when no frame remains.
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- push channel

    public static boolean shouldKeepForeground() {
        return sShouldKeepForeground;
    }

    /**
     * Set when the server activates the IM from push: the channel then stays in foreground mode.
     */
    public static void setShouldKeepForeground(boolean keep) {
        sShouldKeepForeground = keep;
    }

    /**
     * Private preferences file named SysUtil, which keeps the channel domain across restarts.
     */
    private static SharedPreferences channelPrefs() {
        return sApp.getSharedPreferences("SysUtil", Context.MODE_PRIVATE);
    }

    /**
     * 2: the push channel is shared between the apps on the device; 3: this app has its own
     * (private) channel. The server switches it; the choice is kept across restarts.
     */
    public static int getShareChannelDomain() {
        // Defaults to 2, the shared channel, when it has never been set.
        return channelPrefs().getInt("share_channel_domain", 2);
    }

    public static void setShareChannelDomain(int domain) {
        // apply writes to disk asynchronously, but getShareChannelDomain sees the new value at
        // once.
        channelPrefs().edit().putInt("share_channel_domain", domain).apply();
    }

    /**
     * The private channel is named after the package; "" while the channel is shared.
     */
    public static String getPrivateChannelNo() {
        // Only domain 3 yields a channel number; any other stored value counts as shared.
        return getShareChannelDomain() == 3 ? sApp.getPackageName() : "";
    }

    // ---------------------------------------------------------------- tracking of log lines

    public static void addErrorTrack(String tag, String msg, Throwable tr) {
        // Errors carry the full stack trace of tr, while warnings below carry only its toString.
        AppMonitorWrapper.alarmCommitFail("Log", "Error", tag, String.valueOf(msg)
                + (tr == null ? "" : " " + Log.getStackTraceString(tr)));
    }

    public static void addWarnTrack(String tag, String msg, Throwable tr) {
        // Only tr's class and message are appended, with no stack trace.
        AppMonitorWrapper.alarmCommitFail("Log", "Warn", tag, String.valueOf(msg)
                + (tr == null ? "" : " " + tr));
    }
}

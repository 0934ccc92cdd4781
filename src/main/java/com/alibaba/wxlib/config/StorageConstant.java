/*
 * Resolves the SDK's storage folders under one root picked by root(), and creates some of them on
 * each call. Every getter works out the root again, so a card mounted or removed between calls
 * moves later paths between external and internal storage.
 */
package com.alibaba.wxlib.config;

import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.WXFileTools;

import java.io.File;

/**
 * The SDK's folders, under the app's external files folder (internal files folder when no
 * external storage is mounted). getFilePath and getLogPath create theirs; the crash and heap
 * folders are created by their writers.
 */
public class StorageConstant {

    /**
     * Internal storage is also used when a card is reported available but getExternalFilesDir
     * returns null.
     */
    private static File root() {
        File dir = WXFileTools.isSdCardAvailable() ? SysUtil.sApp.getExternalFilesDir(null) : null;
        return dir != null ? dir : SysUtil.sApp.getFilesDir();
    }

    /**
     * The mkdirs result is ignored. The path comes back even when the folder could not be made,
     * and an existing folder is left as it is.
     */
    private static String made(String name) {
        File dir = new File(root(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Message files: voice, images, downloads. */
    public static String getFilePath() {
        return made("file");
    }

    /** Custom expressions picked by the user; files sent from here also keep their preview. */
    public static String getCustomExpressionPath() {
        return made("customExpression");
    }

    public static String getCrashPath() {
        return new File(root(), "crash").getAbsolutePath();
    }

    public static String getHeapPath() {
        return new File(root(), "heap").getAbsolutePath();
    }

    /** Ends with a separator: callers append the file name. */
    public static String getDebugLogcatPath() {
        // The separator is added after mkdirs, so the folder is created from the plain path.
        return made("logcat") + File.separator;
    }

    /** Ends with a separator: callers append the file name. */
    public static String getLogPath() {
        return made("log") + File.separator;
    }
}

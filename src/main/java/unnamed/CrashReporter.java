/*
 * Records a crash. reportCrash sets the WX_CRASH_ boolean preference and then hands the throwable
 * to writeCrashFile. In a non-debug build a non-OOM stack trace and its causes are only logged,
 * and no file is written. In a debug build, package and Build fields, memory statistics and the
 * full trace go into a timestamped file under the crash path, and an OutOfMemoryError also
 * triggers a heap dump. writeCrashFile returns the file or null, and reportCrash ignores that
 * result.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CrashReporter {

    /**
     * 使用static+volitate实现单例模式
     */
    public volatile static CrashReporter instance = null;

    private String TAG = "YWSCrashManager";
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled = false;

    /**
     * The volatile field and the second check under the lock let concurrent first calls share one
     * instance.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    public void reportCrash(final Context context, final Throwable throwable) {

        // Without a context neither the preference nor the file can be written, so the crash is
        // dropped.
        if (context == null) {
            return;
        }

        // The flag is stored first, so it is set even when no file is written, as in non-debug
        // builds.
        IMPrefsTools.setBooleanPrefs(context, "WX_CRASH_", true);
        writeCrashFile(context, throwable);
    }

    /**
     * Fills infos in insertion order: the version name from IMChannel and the package versionCode
     * first, then each declared field of Build. The three ABI array fields are joined as, for
     * example, [arm64-v8a,armeabi-v7a]; every other field is stored through toString. A field that
     * throws, for example one whose value is null, is logged and skipped.
     */
    private void collectDeviceInfo(Context context, LinkedHashMap<String, String> infos) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = IMChannel.getIMVersion();
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            WxLog.e(TAG, "an error occured when collect package info", e);
        }
        // getDeclaredFields also returns private fields, hence setAccessible; their order follows
        // reflection and is not fixed by the JVM.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                if (field != null && field.getName() != null && (field.getName().equals("SUPPORTED_ABIS") ||
                        field.getName().equals("SUPPORTED_32_BIT_ABIS") || field.getName().equals("SUPPORTED_64_BIT_ABIS"))) {
                    String[] abis = (String[]) field.get(null);
                    StringBuilder output = new StringBuilder();
                    output.append("[");
                    for (int i = 0; i < abis.length; i++) {
                        if (i != 0) {
                            output.append(",");
                        }
                        output.append(abis[i]);
                    }
                    output.append("]");
                    infos.put(field.getName(), output.toString());
                } else {
                    infos.put(field.getName(), field.get(null).toString());
                }
            } catch (Exception e) {
                WxLog.e(TAG, "an error occured when collect crash info", e);
            }
        }
    }

    private File writeCrashFile(Context context, Throwable throwable) {
        // In the release path nothing touches disk. An OutOfMemoryError is not even printed, and
        // null is returned in every release case.
        if (!SysUtil.isDebug()) {
            //非debug包不写磁盘文件，只把日志打出来
            if (!(throwable instanceof OutOfMemoryError)) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                //这里把非OOM的stacktrace打印出来
                throwable.printStackTrace(printWriter);
                Throwable cause = throwable.getCause();
                // Each cause is then printed again as a full trace of its own, after the chain
                // that printStackTrace already includes.
                while (cause != null) {
                    cause.printStackTrace(printWriter);
                    cause = cause.getCause();
                }
                printWriter.close();
                String result = stringWriter.toString();
                WxLog.d(TAG, result);
            }
            return null;
        }

        FileOutputStream fos = null;
        String sd = null;
        // The name is built from the IM version and a UTC+8 timestamp in milliseconds, so two
        // crashes in the same millisecond map to one file.
        String fileName = createLogFileName();
        sd = StorageConstant.getCrashPath();
        File dirFile = new File(sd);
        // If the crash directory neither exists nor can be created, nothing is recorded and null
        // is returned.
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            return null;
        }
        File myFile = new File(sd, fileName);
        // An existing non-empty file with this name is returned as it is, so a second crash in the
        // same millisecond keeps the first report.
        if (isValidFile(myFile)) {
            return myFile;
        }

        LinkedHashMap<String, String> infos = new LinkedHashMap<>();
        collectDeviceInfo(context, infos);
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("\n");
        }
        // Memory statistics come after the device info and before the trace.
        sb.append("memory=").append(MemoryStats.getInstance().memStatisticsToString()).append("\n");
        // The heap dump goes to a separate directory as heap_ plus the current epoch millis. If
        // that directory cannot be made, the method returns null before the crash file is written.
        // Dump failures are only logged, so the report is still written.
        if (throwable instanceof OutOfMemoryError) {
            //dump heap
            try {
                String heapPath = StorageConstant.getHeapPath();
                File heapPathFile = new File(heapPath);
                if (!heapPathFile.exists() && !heapPathFile.mkdirs()) {
                    return null;
                }
                Debug.dumpHprofData(StorageConstant.getHeapPath() + File.separator + "heap_" + System.currentTimeMillis());
            } catch (IOException e) {
                WxLog.w(TAG, e);
            } catch (Throwable throwable2) {
                WxLog.w(TAG, throwable2);
            }
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = stringWriter.toString();
        sb.append(result);

        // The trace is logged in debug builds too, before any file write is tried.
        WxLog.d(TAG, result);
        try {
            // A file is written only while external storage is mounted; otherwise null is
            // returned. Once the write has been attempted, the File for that path is returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String myFilePath = sd + File.separator + fileName;
                try {
                    fos = new FileOutputStream(myFilePath);
                    // getBytes uses the platform default charset.
                    fos.write(sb.toString().getBytes());
                } catch (Exception e) {
                    WxLog.w(TAG, e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            WxLog.w(TAG, e);
                        }
                    }
                }
                return new File(myFilePath);
            }
        } catch (Exception e) {
            WxLog.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * Builds <IM version>_<yyyy-MM-dd_HH-mm-ss-SSS>.log, with the time shifted so it reads as
     * UTC+8 whatever the device zone.
     */
    private String createLogFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // 获取时区偏移量，TimeZone.getDefault().getRawOffset()时区偏移量(单位为毫秒)
        long offsetTime = TimeZone.getDefault().getRawOffset();
        // 换算成东八区时间
        timeInMillis = timeInMillis - offsetTime + (8 * 60 * 60 * 1000);

        // Worked example: at UTC+1 the raw offset is 3,600,000 ms, and subtracting it then adding
        // 28,800,000 moves the clock by +7 hours, so 10:00 local prints as 17:00. The formatter
        // still applies the default zone, so the result matches UTC+8 only while no daylight
        // saving is in effect.
        String date = formatter.format(new Date(timeInMillis));
        StringBuilder sb = new StringBuilder();
        sb.append(IMChannel.getIMVersion());
        sb.append("_").append(date).append(".log");
        return sb.toString();
    }

    /**
     * True only for an existing, regular, non-empty file; writeCrashFile uses it to keep an
     * earlier report in place.
     */
    public boolean isValidFile(File file) {
        return file != null && file != null && file.exists() && file.isFile() && file.length() > 0;
    }

}

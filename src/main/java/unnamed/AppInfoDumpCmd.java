/*
 * Lazily created singleton that prints package details for the dump tool; the method annotated
 * @DumpCommand is the entry point.
 */
package unnamed;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.alibaba.dumptool.annotation.DumpCommand;

import java.io.PrintWriter;

/**
 * Dump command "appInfo": package, version and process of the app.
 */
public class AppInfoDumpCmd implements DumpCmdInterface {
    private static AppInfoDumpCmd instance;
    private final Application application;

    private AppInfoDumpCmd(Application application) {
        this.application = application;
    }

    public static synchronized AppInfoDumpCmd getInstance(Application application) {
        if (instance == null) {
            // Only the first call's Application is kept; later arguments are ignored.
            instance = new AppInfoDumpCmd(application);
        }
        return instance;
    }

    @DumpCommand
    private void appInfo(String[] args, PrintWriter writer) throws Exception {
        // args is unused; a NameNotFoundException from the lookup propagates through throws
        // Exception.
        PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        writer.println("packageName: " + info.packageName);
        writer.println("versionName: " + info.versionName);
        writer.println("versionCode: " + info.versionCode);
        // myPid identifies the process that answered the dump.
        writer.println("pid: " + Process.myPid());
    }
}

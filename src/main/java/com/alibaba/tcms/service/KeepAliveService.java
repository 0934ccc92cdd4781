/*
 * Runs as a scheduled job that starts TCMSService again when it is not found running. Each run
 * scans the running services for one with this package, the TCMSService class name and a process
 * name containing ":TcmsService"; if none matches, it calls startService and ignores any failure.
 * Both job callbacks return false, so no work stays open and no reschedule is asked for.
 */
package com.alibaba.tcms.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveService extends JobService {
    private static final String TAG = "KeepAliveService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When started directly rather than as a job, START_STICKY asks the system to recreate the
        // service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!isServiceRunning(this, TCMSService.class.getName())) {
            Intent intent = new Intent(this, TCMSService.class);
            try {
                startService(intent);
            } catch (Throwable t) {
                // ignore start failures
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so the match is not cut short by a
        // limit.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null || services.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getPackageName().equals(context.getPackageName()) &&
                    serviceClassName.equals(runningServiceInfo.service.getClassName()) &&
                    runningServiceInfo.process.contains(":TcmsService")) {
                return true;
            }
        }
        return false;
    }
}

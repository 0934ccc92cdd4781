/*
 * Checks the microphone permission, and below Android Q also the storage write permission, then
 * either reports success or asks the system for whatever is missing. The caller gets onError(-1)
 * in the same call even when a request dialog was started. It must therefore retry once the grant
 * result comes back to the Activity under REQUEST_CODE_SD_AND_RECORD.
 */
package com.alibaba.wxlib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for voice recording: the microphone, and storage where the system still
 * asks for it (before scoped storage).
 */
public class RequestPermissionUtil {

    /**
     * Request code the Activity gets back in onRequestPermissionsResult for this request.
     */
    public static final int REQUEST_CODE_SD_AND_RECORD = 0x5101;

    /**
     * onSuccess when everything is granted. Otherwise the missing permissions are requested (when
     * context is an Activity) and onError(-1) tells the caller to try again once they are granted.
     */
    public static void requestSDCardAndRecordPermission(Context context, IWxCallback callback) {
        List<String> missing = new ArrayList<String>();
        addIfMissing(context, Manifest.permission.RECORD_AUDIO, missing);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            addIfMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, missing);
        }
        if (missing.isEmpty()) {
            callback.onSuccess();
            return;
        }
        // A non-Activity context, or a device below M, cannot show a prompt; the caller still gets
        // the error below.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(missing.toArray(new String[missing.size()]),
                    REQUEST_CODE_SD_AND_RECORD);
        }
        callback.onError(-1, "permission denied: " + missing);
    }

    private static void addIfMissing(Context context, String permission, List<String> missing) {
        // Checks against this process's own pid and uid, so the app's own grants are what is
        // tested.
        if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
        }
    }
}

/*
 * Runs content-provider writes on one shared background thread and queries on the caller's thread.
 * updateAsync and insertAsync post their work to a single lazily started HandlerThread, so writes
 * run one at a time in posting order. query runs directly and refuses the main thread when
 * SysUtil.isDebug() is true.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.alibaba.wxlib.util.SysUtil;

public class DataBaseUtils {

    private static HandlerThread thread = new HandlerThread("TcmsDataBase");
    private static Handler handler;

    /**
     * Synchronized so that concurrent first callers start the thread only once;
     * HandlerThread.start throws if called twice, and a non-null handler marks the thread as
     * started.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * 在线程中更新DB
     */
    public static int updateAsync(final Context context, final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
                } catch (Exception e) {
                    Logger.logError("DataBaseUtils", e.getMessage());
                }
            }
        });

        // The update has only been queued, so the result is always 0 rather than a row count, and
        // a failure is only logged.
        return 0;
    }

    /**
     * 在线程中插入DB
     */
    public static Uri insertAsync(final Context context, final Uri uri, final ContentValues values) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getContentResolver().insert(uri, values);
                } catch (Exception e) {
                    Logger.logError("DataBaseUtils", e.getMessage());
                }
            }
        });

        // Always null, since the insert runs later on the handler thread and its Uri is not waited
        // for.
        return null;
    }

    /**
     * query
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Compares against the main looper's thread; when the debug check is off, a main-thread
        // call still runs the query.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread()) && SysUtil.isDebug()) {
            throw new RuntimeException("查询DB需要在异步线程进行！");
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Logger.logError("DataBaseUtils", e.getMessage());
        }
        // Null when the provider throws or returns no cursor; the caller owns a non-null cursor
        // and must close it.
        return cursor;
    }
}

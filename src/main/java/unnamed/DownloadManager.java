/*
 * Downloads a URL to a file with OkHttp on a new thread for each call, so calls are not queued.
 * The body goes to a ".tmp" file that is then renamed to the target path. The result is posted to
 * the main looper, where the current listener, if any, gets "SUCCEED" or "FAILED".
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file at a time on a worker thread and reports "SUCCEED" or "FAILED" to its
 * listener on the main thread.
 */
public class DownloadManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Volatile so the main-thread read sees a listener set from any thread. The posted runnable
     * copies it into l once, so the value checked for null is the one called.
     */
    private volatile DownloadListener listener;

    public interface DownloadListener {
        void onStatusChanged(String downloadState);
    }

    public DownloadManager(Context context) {
        this.context = context;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Saves the body of url as localPath, creating the directory dir first.
     */
    public void startDownloadFile(final String dir, final String localPath, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    // The result of mkdirs is not checked; when the directory cannot be made,
                    // opening the file later throws an IOException that ends as FAILED.
                    new File(dir).mkdirs();
                    Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
                    if (response.isSuccessful()) {
                        // The whole body is held in memory before it is written.
                        byte[] body = response.body().bytes();
                        // Writing under a temporary name means localPath only ever appears with a
                        // complete body. A failed rename reports FAILED and leaves the .tmp file
                        // behind.
                        File tmp = new File(localPath + ".tmp");
                        FileOutputStream out = new FileOutputStream(tmp);
                        try {
                            out.write(body);
                        } finally {
                            out.close();
                        }
                        ok = tmp.renameTo(new File(localPath));
                    } else {
                        // A non-2xx status reports FAILED with no file written.
                        response.close();
                    }
                } catch (IOException | RuntimeException e) {
                    AppLogger.e("DownloadManager", "download " + url + " failed", e);
                }
                final String state = ok ? "SUCCEED" : "FAILED";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadListener l = listener;
                        if (l != null) {
                            l.onStatusChanged(state);
                        }
                    }
                });
            }
        }, "DownloadManager").start();
    }
}

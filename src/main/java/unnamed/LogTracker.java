/*
 * Records tracking events asynchronously. trackEvent adds the thread id, process id and device
 * model on the caller's thread. It then hands the event to one background thread, which builds an
 * EventRecord from the shared AppInfo, saves it through LogStorage and can also report it. init
 * must run before any events are kept; events sent before init or after uninit are dropped
 * silently.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.wxlib.util.PhoneInfo;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LogTracker {
    private ExecutorService executorService;
    /**
     * The AppInfoManager record built into each event; uninit clears it, and the worker fetches it
     * again when it finds null.
     */
    private AppInfo logTracker;
    private static LogTracker instance;
    private boolean debug;
    private Context context;

    private LogTracker() {
    }

    public static synchronized LogTracker getInstance() {
        if (instance == null) {
            instance = new LogTracker();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // A single named worker thread saves events in the order they were submitted.
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "log_track");
            }
        });
        logTracker = AppInfoManager.getInstance().getInfo();
        LogStorage.getInstance().init(context);
    }

    public void uninit() {
        if (executorService != null) {
            executorService.shutdown();
        }
        logTracker = null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void commitLowEvent(String eventName, int eventId, String crashString) {
        // Stores the error text as the content with type 2, no arguments, no app key and no
        // upload.
        trackEvent(2, eventId + "", eventName, null, null, null, null, crashString, false, null);
    }

    public void trackEvent(final int type, final String eventId, final String eventName, final String arg1, final String arg2, final String arg3, Properties properties, final String content, final boolean upload, final String appKey) {
        // The ids are read before the handoff, so tid names the calling thread, not the worker; a
        // Properties object passed in by the caller is changed in place.
        final long id = Thread.currentThread().getId();
        final long pid = android.os.Process.myPid();
        if (properties == null) {
            properties = new Properties();
        }
        properties.put("tid", id + "");
        properties.put("pid", pid + "");
        properties.put("model", PhoneInfo.getBrand() + " " + PhoneInfo.getPhoneModel());
        // With no executor, or once it is shut down, the event is discarded without any error.
        final boolean shutdown = executorService == null || executorService.isShutdown();
        final boolean teminated = executorService == null || executorService.isTerminated();
        if (!shutdown && !teminated) {
            final Properties finalB = properties;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (logTracker == null) {
                        logTracker = AppInfoManager.getInstance().getInfo();
                    }
                    final String record = new EventRecord(logTracker, eventId, eventName, arg1, arg2, arg3,
                            finalB, content, appKey).toString();
                    if (debug) {
                        Logger.debug("LogTrack", record);
                    }
                    LogStorage.getInstance().saveLog(record, type);
                    // Reporting runs on a new thread so the worker is not blocked; it is skipped
                    // when appKey is empty, even if upload is true.
                    if (upload) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(appKey)) {
                                    TcmsPushManager.getInstance().reportLog(appKey, record);
                                }
                            }
                        }).start();
                    }
                }
            });
        }
    }
}

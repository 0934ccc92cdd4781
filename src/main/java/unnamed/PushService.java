/*
 * Lazily starts one background HandlerThread and exposes a Handler on its Looper for posting work.
 * init is idempotent. getHandler returns null until init has run, and this class never quits the
 * thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Thread on which PushDispatcher builds notifications (NotifyRunnable).
 */
public class PushService {
    private static final PushService INSTANCE = new PushService();
    private Handler handler;

    public static PushService getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("PushService");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized Handler getHandler() {
        return handler;
    }
}

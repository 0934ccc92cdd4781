/*
 * Implements TrackerInterface by forwarding events to XPushManager.trackEvent, starting a new
 * thread for each call.
 */
package unnamed;

import android.content.Context;

import java.util.Properties;

/**
 * 支持多线程的上报
 *
 */
public class ThreadedTracker implements TrackerInterface {

    @Override
    public void init(Context context) {

    }

    @Override
    public void uninit() {
    }

    @Override
    public void sendEvent(final int type, final String eventId, final String eventName, final String arg1,
            final String arg2, final String arg3, final Properties properties, final boolean upload,
            final String appKey) {
        // Since each call starts its own thread, events can reach XPushManager out of order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                XPushManager.getInstance().trackEvent(type, eventId, eventName, arg1, arg2, arg3, properties, upload, appKey);
            }
        }).start();
    }

    @Override
    public void sendEvent(final String eventId, final String eventName, final String arg1, final String arg2,
            final String arg3, final Properties properties, final boolean upload) {
        // Usage events are forwarded with type 2 and no app key.
        sendEvent(2, eventId, eventName, arg1, arg2, arg3, properties, upload, null);
    }

    @Override
    public void sendEvent(final String eventId, final String eventName, final String arg1, final String arg2,
            final String arg3, final Properties properties, final boolean upload, final String appKey) {
        // The variant with an app key is forwarded with type 1.
        sendEvent(1, eventId, eventName, arg1, arg2, arg3, properties, upload, appKey);
    }


    @Override
    public void sendEvent(String eventId2, String eventName2, String arg12, String arg22, String arg32,
            Properties properties2, String content, boolean upload) {

    }

}

/*
 * Adapts Audio2TextManager to the AudioPlayer interface. play builds a fresh manager with the
 * three time limits and starts recording. The manager's success, error and progress calls are
 * relayed to the given Callback unchanged. stop ends the recording normally, cancel drops it, and
 * getVolume reads the current level. All three act on the manager of the latest play.
 */
package unnamed;

import android.media.Audio2TextManager;

import com.alibaba.mobileim.channel.event.IWxCallback;

/**
 * The voice recorder of the chat screen: each play() records one clip through a new
 * Audio2TextManager, for at most maxTime ms (clips under minTime ms fail), with volume read every
 * periodTime ms. The callback gets onProgress(seconds), then onSuccess(amrPath, seconds, text) or
 * onError.
 */
public class RecordCountdown implements AudioPlayer {
    private final long maxTime;
    private final long minTime;
    private final long periodTime;
    private Audio2TextManager manager;

    public RecordCountdown(long maxTime, long minTime, long periodTime) {
        this.maxTime = maxTime;
        this.minTime = minTime;
        this.periodTime = periodTime;
    }

    @Override
    public void play(final Callback callback) {
        // Each play replaces the field with a new manager, so stop, cancel and getVolume always
        // refer to the most recent recording.
        manager = new Audio2TextManager(new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String info) {
                callback.onError(code, info);
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }
        }, maxTime, minTime, periodTime);
        manager.StartRecording();
    }

    @Override
    public void stop() {
        // Before the first play the manager is null, so stop and cancel do nothing and getVolume
        // returns 0.
        if (manager != null) {
            manager.StopRecording();
        }
    }

    @Override
    public void cancel() {
        if (manager != null) {
            manager.cancelRecording();
        }
    }

    @Override
    public int getVolume() {
        return manager == null ? 0 : manager.getVolume();
    }
}

// Stand-in for the speech recognition SDK (com.alibaba.idst.nls, not on Maven Central): a session
// records 16 kHz mono 16-bit PCM from the microphone through android.media.AudioRecord on its own
// thread and hands it to StageListener.onByteVoiceData in chunks of 2048 bytes (the last one may be
// shorter), with onVoiceVolume at the set interval. Recognition is not rebuilt: no results reach
// the NlsListener. stop() ends the session with onStopRecording and onStopRecognizing; cancel()
// ends it without callbacks.
package com.alibaba.idst.nls;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alibaba.idst.nls.internal.protocol.NlsRequest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * start() runs record() on a new thread for each session, and refuses while the last thread lives;
 * stop() and cancel() only set volatile flags that the read loop checks between reads, so a
 * session ends after its current read or pause. deliver() keeps every byte, so getObject() returns
 * the whole session's PCM even after cancel(), which only silences the callbacks. In this stub,
 * newInstance ignores its context, and the minimum record time, stall time and auto-stop settings
 * are stored but never read.
 */
public class NlsClient {
    private static final String TAG = "NlsClient";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK = 2048;
    private static boolean logEnabled;
    private static Context appContext;

    private final NlsListener recognizeListener;
    private final StageListener stageListener;
    private final NlsRequest request;
    private int maxRecordTime = 60000;
    private int minRecordTime;
    private int minVoiceValueInterval = 100;
    private int maxStallTime;
    private boolean recordAutoStop;
    private volatile boolean stopping;
    private volatile boolean cancelled;
    private Thread thread;
    private ByteArrayOutputStream recorded = new ByteArrayOutputStream();

    private NlsClient(NlsListener recognizeListener, StageListener stageListener, NlsRequest request) {
        this.recognizeListener = recognizeListener;
        this.stageListener = stageListener;
        this.request = request;
    }

    public static void openLog(boolean open) {
        logEnabled = open;
    }

    public static void configure(Context context) {
        appContext = context.getApplicationContext();
    }

    public static NlsClient newInstance(Context context, NlsListener recognizeListener, StageListener stageListener,
                                        NlsRequest request) {
        return new NlsClient(recognizeListener, stageListener, request);
    }

    public void setMaxRecordTime(int ms) {
        maxRecordTime = ms;
    }

    public void setMinRecordTime(int ms) {
        minRecordTime = ms;
    }

    public void setMinVoiceValueInterval(int ms) {
        minVoiceValueInterval = ms;
    }

    public void setMaxStallTime(int ms) {
        maxStallTime = ms;
    }

    public void setRecordAutoStop(boolean autoStop) {
        recordAutoStop = autoStop;
    }

    /** Starts a session; false while one is still running. */
    public synchronized boolean start() {
        if (thread != null && thread.isAlive()) {
            return false;
        }
        stopping = false;
        cancelled = false;
        recorded = new ByteArrayOutputStream();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "NlsClient.record");
        thread.start();
        return true;
    }

    public void stop() {
        stopping = true;
    }

    public void cancel() {
        cancelled = true;
        stopping = true;
    }

    /** All PCM recorded in the current or last session. */
    public byte[] getObject() {
        return recorded.toByteArray();
    }

    private void record() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK * 2));
        stageListener.onStartRecognizing(this);
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
            stageListener.onStartRecording(this);
            long start = now();
            long lastVolume = start;
            long bytes = 0;
            byte[] chunk = new byte[CHUNK];
            int filled = 0;
            while (!stopping && now() - start < maxRecordTime) {
                int n = recorder.read(chunk, filled, CHUNK - filled);
                if (n < 0) {
                    log("read error " + n);
                    break;
                }
                if (n == 0) {
                    pause(10);
                    continue;
                }
                filled += n;
                bytes += n;
                if (filled == CHUNK) {
                    deliver(chunk, filled);
                    filled = 0;
                    long now = now();
                    if (now - lastVolume >= minVoiceValueInterval) {
                        stageListener.onVoiceVolume(volume(chunk, CHUNK));
                        lastVolume = now;
                    }
                }
                // keep to the microphone's pace even when reads return at once
                long ahead = bytes * 1000 / (SAMPLE_RATE * 2) - (now() - start);
                if (ahead > 0) {
                    pause(ahead);
                }
            }
            if (filled > 0) {
                deliver(chunk, filled);
            }
            recorder.stop();
        } else {
            log("AudioRecord not initialized");
        }
        recorder.release();
        if (!cancelled) {
            stageListener.onStopRecording(this);
            stageListener.onStopRecognizing(this);
        }
    }

    private void deliver(byte[] chunk, int length) {
        recorded.write(chunk, 0, length);
        if (!cancelled) {
            stageListener.onByteVoiceData(Arrays.copyOf(chunk, length), length);
        }
    }

    /** Loudness of the chunk on a 0..100 scale (decibels of its RMS, 90 dB = 100). */
    private static int volume(byte[] pcm, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, length / 2));
        double db = 20 * Math.log10(Math.max(rms, 1));
        return (int) Math.min(100, db * 100 / 90);
    }

    /** Wall-clock milliseconds (the pace of a real microphone). */
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}

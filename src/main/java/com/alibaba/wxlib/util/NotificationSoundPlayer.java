/*
 * Plays a notification's sound on the ring stream and optionally vibrates, from one eagerly built
 * instance that reuses a single MediaPlayer. playSound resolves a default ringtone when the
 * notification asks for one, then rings and vibrates only if at least RING_INTERVAL milliseconds
 * passed since the previous call; stopPlay halts a sound in progress.
 */
package com.alibaba.wxlib.util;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.alibaba.wxlib.log.BaseLog;

public class NotificationSoundPlayer {

    private static final String TAG = "NotificationSoundPlayer";

    private Vibrator vibrator;

    /**
     * Vibrator pattern: wait 100 ms, vibrate 250, pause 100, vibrate 500.
     */
    private static final long[] VIBRATE_LONG = new long[]{100, 250, 100, 500};

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private static final Object LOCK = new Object();

    private int maxMusicVolume; //音乐最大音量
    private int maxNotificationVolume;//通知的最大音量

    private volatile boolean hasSoundFinisPlay = true;
    private int musicVolume; //音乐当前音量

    private static final int RING_INTERVAL = 1000;//响铃间隔

    /**
     * Built when the class loads, so SysUtil.sApp must already be set before anything touches this
     * class.
     */
    private static final NotificationSoundPlayer instance = new NotificationSoundPlayer();

    private NotificationSoundPlayer() {
        vibrator = (Vibrator) SysUtil.sApp
                .getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) SysUtil.sApp
                .getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();

    }

    public static NotificationSoundPlayer getInstance() {
        return instance;
    }

    private long preRingTime;

    /**
     * 播放声音和震动
     */
    public boolean playSound(Notification n, boolean needVibrate) {
        if (!hasSoundFinisPlay) {
            return true;
        }
        BaseLog.d(TAG, "needVibrate:" + needVibrate);
        synchronized (LOCK) {
            // Writes the resolved URI back into the notification; returns false when the device
            // has no default notification sound.
            if (n.sound == null && ((n.defaults & Notification.DEFAULT_SOUND) != 0)) {
                n.sound = RingtoneManager.getActualDefaultRingtoneUri(SysUtil.sApp, RingtoneManager.TYPE_NOTIFICATION);
                if(n.sound == null){
                    return false;
                }
            }
            long curTime = SystemClock.elapsedRealtime();//elapsedRealtime可以防止系统时间变化
            //支持不响铃
            boolean needRing = hasSoundFinisPlay && curTime - preRingTime >= RING_INTERVAL;
            // Updated on every call, even one that does not ring, so calls at t, t+600 and t+1200
            // ms ring only at t, since each measured gap is 600 ms.
            preRingTime = curTime;
            BaseLog.d(TAG, "sound:" + n.sound + ", needRing:" + needRing);
            /*播放音乐和震动*/
            if (needRing) {
                // The shared player must return to its idle state before setDataSource can take a
                // new URI.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);//设置播放的类型
                    if (n.sound != null) {
                        //播放自定义或者默认声音
                        mediaPlayer.setDataSource(SysUtil.sApp, n.sound);
                        // prepare is synchronous and blocks the caller until the source is ready;
                        // any failure here or in vibrate makes playSound return false.
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                hasSoundFinisPlay = true;
                            }
                        });
                        mediaPlayer.start();//声音
                    }
                    //震动
                    if (needVibrate) {
                        // -1 此处不需要重复
                        vibrator.vibrate(VIBRATE_LONG, -1);
                    }
                } catch (Exception e) {
                    BaseLog.d(TAG, "exception:" + n.sound);
                    hasSoundFinisPlay = true;
                    return false;
                }
            }
            return true;
        }
    }


    public void stopPlay() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            hasSoundFinisPlay = true;
        }
    }
}

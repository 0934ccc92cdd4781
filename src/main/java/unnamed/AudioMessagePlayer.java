/*
 * Plays audio chat messages one at a time through a single MediaPlayer that is created lazily.
 * play records the message and callback, then playMessage takes one of three routes: a file
 * already under the cache directory plays directly, a copy downloaded earlier plays from disk, or
 * the audio is downloaded through a per-URL DownloadManager and played when the download succeeds.
 * The caller hears progress and outcome through PlaybackCallback. currentMessage is shared state
 * that lets a late download decide whether it should still play, and stop releases the player so
 * the next playUrl builds a fresh one.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.wxlib.config.StorageConstant;
import com.milavan.wireless.MilavanApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class AudioMessagePlayer {
    /**
     * Holds the callback of the latest play request. When a newer request replaces it, this
     * callback is told onPlayFinish.
     */
    private PlaybackCallback callback;
    private YWMessage currentMessage;
    private String cachePath;
    /**
     * Keeps one DownloadManager per audio URL, created on the first download of that URL and
     * reused afterwards.
     */
    private HashMap<String, DownloadManager> downloadManagers = new HashMap<>();
    private Activity context;
    private MediaPlayer mMediaPlayer;

    public AudioMessagePlayer(Activity context) {
        this.context = context;
        initCachePath();
    }

    /**
     * Runs from the constructor so the cache directory exists before any download writes into it.
     */
    private void initCachePath() {
        cachePath = StorageConstant.getFilePath();
        createDirectory(cachePath);
    }

    /**
     * Returns false only for an empty path. An existing directory and a mkdirs attempt both return
     * true, because the result of mkdirs is not checked.
     */
    private boolean createDirectory(String path) {
        boolean result = true;

        if (TextUtils.isEmpty(path)) {
            result = false;
        } else {
            File filePath = new File(path);

            if (!filePath.exists()) {
                filePath.mkdirs();
            }
        }

        return result;
    }

    public void play(final YWMessage message, PlaybackCallback callback) {
        // The previous callback is told it has finished, so its caller can reset before the new
        // message takes over.
        if (this.callback != null) {
            this.callback.onPlayFinish();
        }

        this.callback = callback;
        this.currentMessage = message;

        // playUrl reuses the player, and its reset ends any sound that is still playing before the
        // new source is set.
        playMessage(this.context, message, callback);
    }

    private void playUrl(final String playUrl, final PlaybackCallback playbackCallback) {
        // A new player is created only when the field is null, that is, on first use or after stop
        // has released the old one.
        if (this.mMediaPlayer == null) {
            this.mMediaPlayer = new MediaPlayer();
            this.mMediaPlayer.setLooping(false);
            this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            // reset returns a reused player to its idle state, which setDataSource requires.
            this.mMediaPlayer.reset();
            this.mMediaPlayer.setDataSource(playUrl);
            this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    if (playbackCallback != null) {
                        playbackCallback.onStartPlaying();
                    }
                }
            });

            this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion releases the player through stop, so the next playUrl creates a
                    // new one.
                    stop();

                    if (playbackCallback != null) {
                        playbackCallback.onPlayFinish();
                    }
                }
            });

            // Preparation runs asynchronously, so playback and onStartPlaying happen only inside
            // the prepared listener.
            this.mMediaPlayer.prepareAsync();
        } catch (Throwable e) {
            // Errors from setDataSource or prepareAsync land here and are passed to onFail.
            AppLogger.e("IM_AUDIO", "Play audio error", e);

            if (playbackCallback != null) {
                playbackCallback.onFail(e);
            }
        }
    }

    /**
     * Can be called when nothing is playing: a null player is skipped, and the field is set to
     * null either way.
     */
    public void stop() {
        if (this.mMediaPlayer != null) {
            if (this.mMediaPlayer.isPlaying()) {
                this.mMediaPlayer.stop();
            }
            this.mMediaPlayer.release();
        }

        this.mMediaPlayer = null;
    }

    private void playMessage(final Activity activity, final YWMessage message, final PlaybackCallback playbackCallback) {
        // The request is dropped without any callback when the message is null or not an audio
        // body. It is also dropped on API 23 and later when write access to external storage is
        // not granted.
        if (message == null || !(message.getMessageBody() instanceof YWAudioMessageBody) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        YWAudioMessageBody msgBody = (YWAudioMessageBody) message.getMessageBody();
        String cacheFilePath = message.getMessageBody().getContent();

        // Content already under the cache directory is a local file, so it is played directly.
        if (TextUtils.isEmpty(cacheFilePath) || cacheFilePath.startsWith(this.cachePath)) {
            playUrl(cacheFilePath, playbackCallback);
        } else {
            // The cached file name comes from WXUtil.getMD5FileName of the content, so the same
            // content always maps to the same local file.
            String path = WXUtil.getMD5FileName(cacheFilePath);
            final String localPath = StorageConstant.getFilePath() + File.separator + path;
            File localFile = new File(localPath);

            if (!localFile.exists()) {
                YWAudioMessageBody body = (YWAudioMessageBody) message.getMessageBody();
                // The body's download state starts at init and later becomes success or fail,
                // depending on what the listener reports.
                body.setHasDownload(YWMessageType.DownloadState.init);

                if (playbackCallback != null) {
                    playbackCallback.onDownloading();
                }

                downloadAudio(this.cachePath, localFile.getPath(), body.getContent(), new DownloadManager.DownloadListener() {
                    @Override
                    public void onStatusChanged(String downloadState) {
                        if ("SUCCEED".equals(downloadState)) {
                            ((YWAudioMessageBody) message.getMessageBody())
                                .setHasDownload(YWMessageType.DownloadState.success);
                            AppLogger.e("IM_AUDIO", "Success download audio at message " + message.getMsgId());

                            // Playback after a download starts only when a callback was given
                            // and the message is still the one most recently requested.
                            if (playbackCallback != null) {
                                playbackCallback.onDownloadSuccess();
                                if (message == currentMessage) {
                                    playUrl(localPath, playbackCallback);
                                }
                            }
                        } else if ("FAILED".equals(downloadState)) {
                            ((YWAudioMessageBody) message.getMessageBody()).setHasDownload(YWMessageType.DownloadState.fail);
                            AppLogger.e("IM_AUDIO", "Fail download audio at message " + message.getMsgId());

                            if (playbackCallback != null) {
                                playbackCallback.onFail(new IOException("Download audio fail"));
                            }
                        }
                    }
                });
            } else {
                // A copy downloaded earlier is played without downloading it again.
                playUrl(localPath, playbackCallback);
            }
        }
    }

    private void downloadAudio(String cachePath, String localPath, String url, DownloadManager.DownloadListener downloadListener) {
        DownloadManager dm = null;

        // A reused manager gets the new listener, which replaces any listener from an earlier
        // request for the same URL.
        if (this.downloadManagers.get(url) != null) {
            dm = this.downloadManagers.get(url);
        } else {
            dm = new DownloadManager(MilavanApplication.applicationContext);
            this.downloadManagers.put(url, dm);
        }

        dm.setDownloadListener(downloadListener);
        dm.startDownloadFile(cachePath, localPath, url);
    }

    /**
     * onDownloading and onDownloadSuccess come only on the download route. onStartPlaying fires
     * once the player is prepared. onPlayFinish fires on completion or when a newer play call
     * takes over. onFail fires on a player error or a failed download.
     */
    public interface PlaybackCallback {
        void onDownloading();
        void onDownloadSuccess();
        void onStartPlaying();
        void onPlayFinish();
        void onFail(Throwable e);
    }
}

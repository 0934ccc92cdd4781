/*
 * Declares the playback contract: play reports through a Callback with success arguments, an error
 * code and description, or progress, next to stop, cancel and a volume query.
 */
package unnamed;

public interface AudioPlayer {
    interface Callback {
        void onSuccess(Object... arg0);

        void onError(int errCode, String description);

        void onProgress(int progress);
    }

    /**
     * 播放音频
     * 
     * @param callback
     *            播放回调
     */
    public void play(Callback callback);

    /**
     * 播放停止
     */
    public void stop();

    /**
     * 取消播放
     */
    public void cancel();

    /**
     * 获取音量
     * 
     * @return 音量
     */
    public int getVolume();

}

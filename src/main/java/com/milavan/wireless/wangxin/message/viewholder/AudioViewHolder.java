/*
 * Shows an audio chat message as a tappable bar whose width grows with its duration. It also
 * mirrors the player's progress through four indicator views. The side-specific init method
 * inflates its stub and binds the shared fields. bindModel sets the duration text and width, and
 * on tap hands the message and this holder to the player. The player then calls the callback
 * methods, each of which sets a fixed combination of the progress, failure, idle and animated
 * views.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.widget.FixedViewFlipper;

import unnamed.AudioMessagePlayer;
import unnamed.MessageSendContract;

public class AudioViewHolder extends UserViewHolder implements AudioMessagePlayer.PlaybackCallback {
    private AudioMessagePlayer audioManger;
    private TextView audioDuration;
    private View contentView;
    private ProgressBar progressBar;
    private ImageView downloadAudioFail;
    private ImageView notPlaying;
    private FixedViewFlipper flipper;
    /**
     * Id of the message last shown, starting at 0; it lets bindModel tell a rebind to a new
     * message from a rebind of the same one, so a running animation survives the latter.
     */
    private long boundMsgId;

    public AudioViewHolder(View itemView, ViewDirection viewDirection,
                           MessageSendContract.Presenter sender, AudioMessagePlayer manger) {
        super(itemView, viewDirection, sender);
        this.audioManger = manger;
    }

    @Override
    void initLeftView(View v) {
        ViewStub viewStub = v.findViewById(R.id.left_audio_stub);
        contentView = viewStub.inflate();
        audioDuration = contentView.findViewById(R.id.audio_left_time);
        progressBar = contentView.findViewById(R.id.download_audio_progress);
        downloadAudioFail = contentView.findViewById(R.id.download_audio_fail);
        notPlaying = contentView.findViewById(R.id.left_audio_notplaying);
        flipper = contentView.findViewById(R.id.left_audio);

    }

    @Override
    void initRightView(View v) {
        ViewStub viewStub = v.findViewById(R.id.right_audio_stub);
        contentView = viewStub.inflate();
        audioDuration = contentView.findViewById(R.id.audio_right_time);
        progressBar = contentView.findViewById(R.id.download_right_audio_progress);
        downloadAudioFail = contentView.findViewById(R.id.download_right_audio_fail);
        notPlaying = contentView.findViewById(R.id.right_audio_notplaying);
        flipper = contentView.findViewById(R.id.right_audio);
    }

    @Override
    void bindModel(final YWMessage message) {
        final YWAudioMessageBody messageBody = (YWAudioMessageBody) message.getMessageBody();
        // Values above 60 are clamped, so a play time of 90 displays as 60'' and gets the same
        // width as 60.
        int playTime = messageBody.getPlayTime();
        if (playTime > 60)
            playTime = 60;

        audioDuration.setText(playTime + "''");
        changeContentLength(playTime);
        // A row rebound to another message drops the playing or failure state it showed.
        if (message.getMsgId() != boundMsgId) {
            boundMsgId = message.getMsgId();
            onPlayFinish();
        }
        // Listener is replaced on each bind, so a tap always plays the message currently bound,
        // with this holder receiving the playback callbacks.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioManger.play(message, AudioViewHolder.this);
            }
        });
    }

    @Override
    public void onDownloading() {
        // Download in progress: spinner shown alongside the idle icon, animation hidden.
        progressBar.setVisibility(View.VISIBLE);
        downloadAudioFail.setVisibility(View.GONE);
        notPlaying.setVisibility(View.VISIBLE);
        flipper.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadSuccess() {
        progressBar.setVisibility(View.GONE);
        downloadAudioFail.setVisibility(View.GONE);
        notPlaying.setVisibility(View.VISIBLE);
        flipper.setVisibility(View.GONE);
    }

    @Override
    public void onStartPlaying() {
        progressBar.setVisibility(View.GONE);
        downloadAudioFail.setVisibility(View.GONE);
        notPlaying.setVisibility(View.GONE);
        flipper.setVisibility(View.VISIBLE);
        flipper.startFlipping();
    }

    @Override
    public void onPlayFinish() {
        progressBar.setVisibility(View.GONE);
        downloadAudioFail.setVisibility(View.GONE);
        notPlaying.setVisibility(View.VISIBLE);
        flipper.stopFlipping();
        flipper.setVisibility(View.GONE);
    }

    @Override
    public void onFail(Throwable e) {
        progressBar.setVisibility(View.GONE);
        downloadAudioFail.setVisibility(View.VISIBLE);
        notPlaying.setVisibility(View.GONE);
        flipper.setVisibility(View.GONE);
    }

    private void changeContentLength(int playtime) {
        Context context = contentView.getContext();
        // width in dp grows linearly with the play time, then converted to px
        double maxWidth = 54.0 + 1.694915254237288 * playtime;
        // Pixels are density times dp, rounded half up: 10 gives 54 + 16.95 = 70.95 dp, and at
        // density 2.0 that is 141.9 + 0.5, truncated to 142 px; the 60 cap keeps it at most about
        // 155.7 dp.
        int width = (int) (context.getResources().getDisplayMetrics().density * maxWidth + 0.5);
        // The existing params are changed in place and set again so the view lays itself out with
        // the new width.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = width;
        contentView.setLayoutParams(layoutParams);
    }
}

/*
 * Overlay for voice recording that inflates its own layout and switches which hints, icons and
 * background are shown for each phase: ready, recording, canceling, too short and stopped. Callers
 * drive it with these phase methods, plus updateVolumRate and updateRecordTime while recording
 * runs. The view changes only visibility, text and background, and keeps no phase state beyond
 * what its child views show. Once recordTime reaches 50, a countdown toward 60 replaces the hint
 * text.
 */
package com.milavan.wireless.wangxin.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavan.wireless.wangxin.R;

public class RecordDialog extends RelativeLayout {

    private ImageView toastImage;
    private MicView micView;
    private TextView toastText;
    private ImageView holdToSpeakImage;
    private TextView toastRelease;
    private TextView toastTime;
    private TextView tooShortToastText;

    public RecordDialog(Context context) {
        super(context);

        initRecordDialog(context);
    }

    public RecordDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRecordDialog(context);
    }

    public RecordDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initRecordDialog(context);
    }

    /**
     * Every constructor routes here; inflating with attachToRoot true makes the layout's children
     * children of this view.
     */
    private void initRecordDialog(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view 		= inflater.inflate(R.layout.im_aliwx_record_dialog, this, true);

        toastImage 	= (ImageView) view.findViewById(R.id.toast_image);
        toastTime 	= (TextView)  view.findViewById(R.id.toast_time);
        toastText 	= (TextView)  view.findViewById(R.id.toast_text);
        toastRelease    = (TextView)  view.findViewById(R.id.record_release);
        holdToSpeakImage 	= (ImageView)  view.findViewById(R.id.hold_to_speak_image);
        tooShortToastText = (TextView) view.findViewById(R.id.too_short_toast_text);

        micView = (MicView) view.findViewById(R.id.voice);
    }

    /**
     * Resets to the ready state: the cancel hint text and the mic are shown, and the time, the
     * release hint and the too-short notice are hidden.
     */
    public void initRecordDialog() {
        toastTime.setVisibility(GONE);
        toastText.setText("手指上滑，取消发送");
        toastText.setVisibility(VISIBLE);
        toastRelease.setVisibility(GONE);
        holdToSpeakImage.setVisibility(VISIBLE);
        micView.setVisibility(VISIBLE);
        if (tooShortToastText != null) {
            tooShortToastText.setVisibility(GONE);
        }

        // INVISIBLE rather than GONE keeps the delete icon's space in the layout while it is
        // hidden.
        toastImage.setVisibility(INVISIBLE);
        toastImage.setImageResource(R.drawable.im_aliwx_record_delete);

        setBackgroundResource(R.drawable.im_aliwx_record_dialog_bg1);
    }

    /**
     * Hides every child, including the too-short notice, and leaves the background unchanged.
     */
    public void stopRecord() {
        toastImage.setVisibility(GONE);
        holdToSpeakImage.setVisibility(GONE);
        micView.setVisibility(GONE);
        toastText.setVisibility(GONE);
        toastTime.setVisibility(GONE);
        toastRelease.setVisibility(GONE);
        tooShortToastText.setVisibility(GONE);
    }

    /**
     * Shows only the too-short notice, on the first background.
     */
    public void tooShort() {
        toastImage.setVisibility(GONE);
        holdToSpeakImage.setVisibility(GONE);
        setBackgroundResource(R.drawable.im_aliwx_record_dialog_bg1);
        toastText.setVisibility(GONE);
        toastTime.setVisibility(GONE);
        toastRelease.setVisibility(GONE);
        micView.setVisibility(GONE);
        tooShortToastText.setVisibility(VISIBLE);
    }

    public void recording(int recordTime) {
        toastImage.setVisibility(INVISIBLE);

        // From 50 onward, the countdown replaces the hint text; below 50, the hint is shown
        // instead.
        if (recordTime >= 50) {
            toastTime.setVisibility(VISIBLE);
            toastText.setVisibility(GONE);
        } else {
            toastTime.setVisibility(GONE);
            toastText.setVisibility(VISIBLE);
        }
        toastRelease.setVisibility(GONE);
        holdToSpeakImage.setVisibility(VISIBLE);
        micView.setVisibility(VISIBLE);
        setBackgroundResource(R.drawable.im_aliwx_record_dialog_bg1);
    }

    /**
     * Cancel state: the delete icon and the release hint are visible on the second background, and
     * the mic and timing views are hidden.
     */
    public void canceling() {
        toastImage.setVisibility(VISIBLE);
        toastImage.setImageResource(R.drawable.im_aliwx_record_delete);
        toastTime.setVisibility(GONE);
        toastText.setVisibility(GONE);
        toastRelease.setVisibility(VISIBLE);
        holdToSpeakImage.setVisibility(GONE);
        micView.setVisibility(GONE);
        setBackgroundResource(R.drawable.im_aliwx_record_dialog_bg2);
    }

    public void updateVolumRate(int rate) {
        // Passes the volume level straight to MicView.
        micView.updateVolumRate(rate);
    }

    public void updateRecordTime(int recordTime, boolean isCancel) {
        // The countdown is made visible only when not canceling and while the release hint is
        // hidden, so it does not appear over the cancel layout.
        if (recordTime >= 50 && !isCancel && toastRelease.getVisibility() == GONE) {
            toastTime.setVisibility(VISIBLE);
        }

        if (recordTime >= 50) {
            // The remaining time is clamped at zero: recordTime 53 shows "7", and 65 shows "0".
            int remainTime = 60 - recordTime;
            if (remainTime < 0) {
                remainTime = 0;
            }
            String temp = String.format("%d", remainTime);
            toastTime.setText(temp);
            toastText.setVisibility(GONE);
            // Once 50 is reached, the second background is applied on every update, whether or not
            // the user is canceling.
            setBackgroundResource(R.drawable.im_aliwx_record_dialog_bg2);
        }
    }

}

/*
 * Drives hold-to-talk voice recording from the record button's touch callbacks. Pressing the
 * button checks free storage, sets the audio mode and asks for storage and recording permission;
 * recording starts only after those pass. Moving the finger outside the button marks the recording
 * for cancel, and releasing it either cancels or stops. The AudioPlayer reports progress, results
 * and errors through recordCallback, which posts UI work to a handler that refreshes the dialog's
 * timer and volume meter and removes those refreshes when recording ends. A finished recording
 * that passes a file-size check goes to OnFinishListener. Touch handlers and callbacks share state
 * through permissionReady, recordCancelable, recordshortable and recordTime.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.alibaba.wxlib.util.IWxCallback;
import com.alibaba.wxlib.util.RequestPermissionUtil;
import com.alibaba.wxlib.util.WXFileTools;
import com.milavan.wireless.wangxin.record.RecordButton;
import com.milavan.wireless.wangxin.record.RecordDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VoiceRecordController implements RecordButton.TouchCallback {
    private Context context;
    private RecordDialog recordDialog;
    private RecordButton recordButton;
    private AudioPlayer recorder;
    private AudioManager audioManager;

    /**
     * Set to true after a too-short or non-special error, and cleared when the too-short notice
     * hides 1000 or 1300 ms later; presses during that window are ignored.
     */
    private boolean recordshortable; //录音时间是否太短 false:可以录音  true:录音时间太短完不能录音

    /**
     * Becomes true only after permission is granted and the SD card is available, so a release
     * after a failed press does nothing.
     */
    private boolean permissionReady;//录音权限是否OK

    /**
     * Set by onTouchMove from the finger's position and read on release to choose between cancel
     * and stop; it is reset after each cancel.
     */
    private boolean recordCancelable; //手指松开按钮是否是取消录音
    private int volume = 0;
    /**
     * Holds the last progress value from the recorder and goes back to 0 whenever a recording
     * ends.
     */
    private int recordTime = 0;
    /**
     * A Handler created with no arguments is bound to the looper of the thread that builds this
     * controller, so all posted refreshes run on that thread.
     */
    private Handler handler = new Handler();

    public VoiceRecordController(Context context, AudioPlayer recorder, RecordDialog recordDialog, RecordButton recordButton) {
        this.context = context;
        this.recordDialog = recordDialog;
        this.recorder = recorder;
        this.recordButton = recordButton;

        // Registers this controller as the button's touch callback, so each press, move and
        // release arrives here.
        recordButton.setCallback(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private OnFinishListener onFinishListener;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTouchDown() {
        //每次长按按钮的时候,权限状态重新归为false
        permissionReady = false;
        // While the too-short notice is showing, a press starts nothing.
        if (!recordshortable) {
            //判断SD卡容量
            long capacity = ChatMessageUtils.getSDFreeSize();
            // Capacity values from 1 to 15 count as too little space, and 0 is taken as a
            // permission problem; either way the press stops here.
            if (capacity > 0 && capacity < 16) {
                showToast("手机存储空间不足");
                return;
            } else if (capacity == 0) {
                showToast("需要申请权限，请进入设置-应用-选择本应用-权限进行设置");
                return;
            }
            try {
                // Forces normal audio mode before recording; a SecurityException is only logged
                // and the press continues.
                if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (SecurityException e) {
                AppLogger.e("AUDIO_RECORD", "onTouchDown", e);
            }
            //request sd card and record permission
            RequestPermissionUtil.requestSDCardAndRecordPermission(context, new IWxCallback() {
                @Override
                public void onSuccess(Object... objs) {
                    //判断SD卡是否可用
                    boolean sdCardAvailable = WXFileTools.isSdCardAvailable();
                    // This is the only place where permissionReady becomes true and the recorder
                    // starts, with recordCallback receiving its results.
                    if (sdCardAvailable) {
                        permissionReady = true;
                        recordDialog.setVisibility(View.VISIBLE);
                        recordDialog.initRecordDialog();
                        recorder.play(recordCallback);
                        if (recordButton.getVisibility() == View.VISIBLE) {
                            recordButton.setText("松开 结束");
                        }
                    } else {
                        showToast("请插入sd卡");
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // permissionReady stays false, so the later release is ignored.
                    showToast("需要申请权限，请进入设置-应用-选择本应用-权限进行设置");
                }

                @Override
                public void onProgress(int i) {
                }
            });
        }
    }

    /**
     * Treats a recording of 100 bytes or fewer, as reported by available(), as a sign that nothing
     * was captured. For example, 100 bytes gives false and 101 gives true. A missing file or a
     * read error also gives false.
     */
    private boolean hasMicroPhonePermission(String filePath) {
        File file = new File(filePath);
        int fileLen = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            fileLen = fis.available();
            fis.close();
            if (fileLen <= 100) {
                AppLogger.e("IM_AUDIO_RECORD", "hasMicroPhonePermission fileLen<=100");
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            AppLogger.e("IM_AUDIO_RECORD", "hasMicroPhonePermission FileNotFoundException", e);
            return false;
        } catch (IOException e) {
            AppLogger.e("AUDIO_RECORD", "hasMicroPhonePermission IOException", e);
            return false;
        }
    }

    @Override
    public void onTouchUp(boolean bHasLongPressed) {
        // Releases are handled only when this press actually started recording.
        if (permissionReady) {
            recordDialog.initRecordDialog();
            if (!recordshortable) {
                if (recordButton.getVisibility() == View.VISIBLE) {
                    recordButton.setText("请长按讲话");
                }
                try {
                    // Only in-call mode is switched back to normal here; other modes are left as
                    // they are.
                    if (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                } catch (SecurityException e) {
                    AppLogger.e("AUDIO_RECORD", "onTouchUp", e);
                }
                boolean available = WXFileTools.isSdCardAvailable();
                if (available && recordDialog != null) {
                    // Cancel path: the recorder is cancelled, the dialog hidden and every pending
                    // refresh removed, and the flag is reset so the next press starts as not
                    // cancelled.
                    if (recordCancelable) {
                        //cancel
                        if (recorder != null) {
                            recorder.cancel();
                        }
                        if (recordDialog != null) {
                            recordDialog.setVisibility(View.GONE);
                        }
                        handler.removeCallbacks(recordRefresh);
                        handler.removeCallbacks(recordImageRefresh);
                        handler.removeCallbacks(recordImageFakeRefresh);
                        recordCancelable = false;
                    } else {
                        //record finish
                        if (recorder != null) {
                            // The result of stopping arrives later through recordCallback's
                            // onSuccess or onError.
                            recorder.stop();
                        }
                        //用户未长按
                        if (!bHasLongPressed && recordCallback != null) {
                            recordCallback.onError(0, "record time short");
                        }
                    }
                }
            }
        }
    }

    /**
     * recordRefresh fills these rectangles, so they stay null and onTouchMove does nothing until
     * the first progress tick.
     */
    private Rect recordDialogRect;
    private Rect recordButtonRect;

    @Override
    public void onTouchMove(float x, float y) {
        if (recordDialogRect != null && recordButtonRect != null) {
            // The move coordinates are relative to the button, so the button's global left and top
            // are added. For example, with the button at left 100 and top 800, a move to (20, -50)
            // gives (120, 750), which lies above the button and marks the recording for cancel.
            int rawX = (int) (recordButtonRect.left + x);
            int rawY = (int) (recordButtonRect.top + y);
            if (recordButtonRect.contains(rawX, rawY)) {
                recordCancelable = false;
                // Moving back inside the button undoes the cancel mark and shows the recording
                // state again with the current time.
                recordDialog.recording(recordTime);
            } else {
                recordCancelable = true;
                recordDialog.canceling();
            }
        }
    }

    /**
     * Receives the recorder's results; each UI change is posted to the handler rather than done in
     * the calling thread.
     */
    private AudioPlayer.Callback recordCallback = new AudioPlayer.Callback() {

        @Override
        public void onSuccess(Object... objs) {
            // objs must hold at least the file path and an Integer duration, with an optional
            // third compressed path; fewer than two items goes to the too-short error branch.
            if (objs == null || objs.length < 2) {
                onError(0, "");
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recordDialog.setVisibility(View.GONE);
                    handler.removeCallbacks(recordRefresh);
                    handler.removeCallbacks(recordImageRefresh);
                    handler.removeCallbacks(recordImageFakeRefresh);
                    // A file that is too small shows a no-microphone-permission toast and produces
                    // no message.
                    if (!hasMicroPhonePermission((String) objs[0])) {
                        showToast("无麦克风权限");
                        recordTime = 0;
                        return;
                    }
                    // When a compressed path is present it is passed on; otherwise the listener
                    // gets null for it.
                    if (objs.length == 3) {
                        final String compresspath = (String) objs[2];
                        createAudioMessage((String) objs[0], (Integer) objs[1], compresspath);
                        recordTime = 0;
                    } else {
                        createAudioMessage((String) objs[0], (Integer) objs[1], null);
                        recordTime = 0;
                    }
                }
            });
        }

        @Override
        public void onProgress(int i) {
            // Each progress tick stores the time and posts both the timer refresh and the volume
            // refresh.
            recordTime = i;
            handler.post(recordRefresh);
            handler.post(recordImageRefresh);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // There are three outcomes: the recordExceptionCaught message means no microphone
            // permission, code -2 means a general failure, and anything else, including the code 0
            // sent for a short press, is treated as too short.
            if (errorMsg != null && errorMsg.equals("recordExceptionCaught")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordDialog.setVisibility(View.GONE);
                        recordDialog.stopRecord();
                        handler.removeCallbacks(recordRefresh);
                        handler.removeCallbacks(recordImageRefresh);
                        handler.removeCallbacks(recordImageFakeRefresh);
                        showToast("无麦克风权限");
                        recordTime = 0;
                    }
                });
            } else if (errorCode == -2) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recordDialog.setVisibility(View.GONE);
                        recordDialog.stopRecord();
                        handler.removeCallbacks(recordRefresh);
                        handler.removeCallbacks(recordImageRefresh);
                        handler.removeCallbacks(recordImageFakeRefresh);
                        recordTime = 0;
                        showToast("录音失败,请稍后再试!");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts the cooldown in which presses are ignored until the notice hides.
                        recordshortable = true;
                        recordDialog.tooShort();
                        // If the dialog is visible, the notice hides after 1000 ms. If it is
                        // hidden, it is shown after 300 ms and hidden at 1300 ms, so either way it
                        // stays on screen for about 1000 ms.
                        int i = 1000;
                        if (recordDialog.getVisibility() != View.VISIBLE) {
                            recordDialog.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recordDialog.setVisibility(View.VISIBLE);
                                }
                            }, 300);
                            i = 1300;
                        }
                        recordDialog.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recordDialog.setVisibility(View.GONE);
                                recordshortable = false;
                            }
                        }, i);
                        handler.removeCallbacks(recordRefresh);
                        handler.removeCallbacks(recordImageRefresh);
                        handler.removeCallbacks(recordImageFakeRefresh);
                        recordTime = 0;
                    }
                });
            }
        }
    };
    /**
     * Caches the dialog bounds when its left edge is above 0 and the button's global visible
     * bounds when their width is above 0, then updates the timer display with the cancel state.
     */
    private Runnable recordRefresh = new Runnable() {
        @Override
        public void run() {
            int dialogFlag = recordDialog.getLeft();
            if (dialogFlag > 0) {
                if (recordDialogRect == null) {
                    recordDialogRect = new Rect();
                }
                recordDialogRect.left = dialogFlag;
                recordDialogRect.top = recordDialog.getTop();
                recordDialogRect.right = recordDialog.getRight();
                recordDialogRect.bottom = recordDialog.getBottom();
            }
            Rect r = new Rect();
            recordButton.getGlobalVisibleRect(r);
            int buttonFlag = r.right - r.left;
            if (buttonFlag > 0) {
                if (recordButtonRect == null) {
                    recordButtonRect = new Rect();
                }
                recordButtonRect.left = r.left;
                recordButtonRect.top = r.top;
                recordButtonRect.right = r.right;
                recordButtonRect.bottom = r.bottom;
            }
            recordDialog.updateRecordTime(recordTime, recordCancelable);
        }
    };
    /**
     * Removing the pending fake refresh first keeps only one 150 ms repeat chain running, started
     * again from each real volume reading.
     */
    private Runnable recordImageRefresh = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(recordImageFakeRefresh);
            volume = 0;
            if (recorder != null) {
                volume = recorder.getVolume();
            }
            recordDialog.updateVolumRate(volume);
            handler.postDelayed(recordImageFakeRefresh, 150);
        }
    };
    /**
     * Between progress ticks, this repeats the last volume reading every 150 ms so the meter keeps
     * moving. The chain stops when the volume is 0 or when its callbacks are removed.
     */
    private Runnable recordImageFakeRefresh = new Runnable() {
        @Override
        public void run() {
            recordDialog.updateVolumRate(volume);
            if (volume > 0) {
                handler.postDelayed(recordImageFakeRefresh, 150);
            }
        }
    };

    /**
     * Receives the recorded file path, the duration value reported by the recorder, and the
     * compressed path or null.
     */
    public interface OnFinishListener {
        void onFinish(String path, int recordTime, String compressPath);
    }

    /**
     * Nothing happens if no listener was set.
     */
    private void createAudioMessage(String voicefile, int recordTime, String compressPath) {

        if (onFinishListener != null)
            onFinishListener.onFinish(voicefile, recordTime, compressPath);
    }
}

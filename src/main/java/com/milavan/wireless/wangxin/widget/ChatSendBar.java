/*
 * A chat input bar that inflates its layout, switches between text entry, voice recording, an
 * emoticon board and a feature board, and hands what the user enters to a presenter. Each of the
 * three switch icons stores its mode in its drawable level: 0 means off and 1 means on. The click
 * listeners read that level to choose between opening and closing, and every open or close method
 * rewrites the levels and visibilities together so the icons and panels stay in step. Emoticons
 * and features share one board view. setup must run before the send button is tapped or a
 * recording finishes, because it supplies the presenter and builds the voice controller.
 */
package com.milavan.wireless.wangxin.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milavan.wireless.wangxin.R;
import com.milavan.wireless.wangxin.record.RecordButton;
import com.milavan.wireless.wangxin.record.RecordDialog;

import unnamed.AudioPlayer;
import unnamed.KeyboardUtils;
import unnamed.MessageSendContract;
import unnamed.VoiceRecordController;

/**
 * Implements ChatView so the presenter can clear the text field after it sends a message.
 */
public class ChatSendBar extends LinearLayout implements MessageSendContract.ChatView {

    private View container;
    private ImageView inputSwitchImage;
    private ImageView emoticonSwitchImage;

    /**
     * Exposes the edit text itself, so callers can read it or change it outside the bar's own
     * state handling.
     */
    public EditText getTextInputEdit() {
        return textInputEdit;
    }

    private EditText textInputEdit;
    private View sendButtonContainer;
    private ImageView featureSwitchImage;
    private RecordButton recordButton;
    private VoiceRecordController audioController;
    /**
     * Null until setup is called. hideKeyBoard passes it to KeyboardUtils.setSoftInputAdjust.
     */
    private Activity context;
    /**
     * Null until setup is called, and the send button's click handler dereferences it.
     */
    private MessageSendContract.Presenter presenter;

    private OnFeatureBoardShowListener featureBoardListener;

    /**
     * A level of 0 opens the emoticon board and 1 closes it. Any other level is ignored.
     */
    View.OnClickListener onEmoticonSwitchClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (emoticonSwitchImage.getDrawable().getLevel()) {
                case 0:
                    openEmotionBoard();
                    break;
                case 1:
                    closeEmoticonBoard();
                    break;
            }
        }
    };

    /**
     * A level of 0 means text mode is showing, so a click switches to the record button. A level
     * of 1 switches back to text.
     */
    View.OnClickListener onInputSwitchClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (inputSwitchImage.getDrawable().getLevel()) {
                case 0:
                    switchToAudioInput();
                    break;
                case 1:
                    switchToTextInput();
                    break;
            }
        }
    };

    View.OnClickListener onFeatureSwitchClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (featureSwitchImage.getDrawable().getLevel()) {
                case 0:
                    openFeatureBroad();
                    break;
                case 1:
                    closeFeatureBroad();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * A single board view shared by the emoticon and feature modes. Each open method hands it to
     * its own listener, so what the board contains depends on which listener last filled it.
     */
    private View featureBoard;
    private OnEmoticonShowListener emoticonListener;

    public ChatSendBar(Context context) {
        super(context);

        initView(context);
    }

    public ChatSendBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public ChatSendBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Every constructor calls this. Because attachToRoot is true, inflate returns this bar itself
     * as container, which is why later lookups can use either container or this.
     */
    private void initView(Context context) {
        container = LayoutInflater.from(context).inflate(R.layout.im_chat_send_bar, this, true);
        inputSwitchImage = (ImageView) container.findViewById(R.id.input_switch);
        textInputEdit = (EditText) container.findViewById(R.id.text_input);
        recordButton = (RecordButton) container.findViewById(R.id.audio_input);
        featureSwitchImage = (ImageView) container.findViewById(R.id.feature_switch);
        sendButtonContainer = container.findViewById(R.id.send_button_container);
        featureBoard = container.findViewById(R.id.feature_board);
        emoticonSwitchImage = (ImageView) container.findViewById(R.id.emoticon_switch);

        inputSwitchImage.setOnClickListener(onInputSwitchClick);
        // inputTextWatch is declared further down, but field initializers run before the
        // constructor body, so it is already non-null here.
        textInputEdit.addTextChangedListener(inputTextWatch);
        featureSwitchImage.setOnClickListener(onFeatureSwitchClick);
        emoticonSwitchImage.setOnClickListener(onEmoticonSwitchClick);


        textInputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 编辑输入框处于focous状态的情况下，显示光标，隐藏表情等面板
                textInputEdit.setCursorVisible(hasFocus);
                if (hasFocus) {
                    featureBoard.setVisibility(View.GONE);
                    featureSwitchImage.setImageLevel(0);
                    emoticonSwitchImage.setImageLevel(0);
                }
            }
        });

        textInputEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 编辑输入框被点击的情况下，隐藏表情等面板
                featureBoard.setVisibility(View.GONE);
                featureSwitchImage.setImageLevel(0);
                emoticonSwitchImage.setImageLevel(0);
            }
        });

        // The button sits inside sendButtonContainer, which the watcher shows only while the field
        // holds text. In practice the text sent is therefore non-empty.
        findViewById(R.id.send_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.sendTextMessage(textInputEdit.getText().toString());
            }
        });
    }

    /**
     * Builds the voice controller around the inflated record button. A finished recording's path,
     * duration in seconds and recognised text go straight to presenter.sendAudioMessage.
     */
    public void setup (Activity context, RecordDialog recordDialog, AudioPlayer audioPlayer, final MessageSendContract.Presenter presenter) {
        this.context = context;
        this.presenter = presenter;
        audioController = new VoiceRecordController(context, audioPlayer , recordDialog, recordButton);
        audioController.setOnFinishListener(new VoiceRecordController.OnFinishListener() {

            @Override
            public void onFinish(String filePath, int durationSeconds, String audioText) {
                presenter.sendAudioMessage(filePath, durationSeconds, audioText);
            }
        });
    }

    /**
     * Returns to text entry with the keyboard up and resets all three switch levels to 0.
     */
    private void closeEmoticonBoard() {
        emoticonSwitchImage.setImageLevel(0);
        inputSwitchImage.setImageLevel(0);
        textInputEdit.setVisibility(VISIBLE);
        recordButton.setVisibility(GONE);
        featureBoard.setVisibility(View.GONE);
        // Gaining focus also fires the focus listener, which hides the board and zeroes the levels
        // a second time.
        textInputEdit.requestFocus();
        textInputEdit.setCursorVisible(true);
        showKeyBoard();
        featureSwitchImage.setImageLevel(0);
    }

    /**
     * Always forces text mode (input level 0, record button hidden), so tapping the emoticon icon
     * while recording switches back to the text field.
     */
    private void openEmotionBoard() {
        emoticonSwitchImage.setImageLevel(1);
        inputSwitchImage.setImageLevel(0);
        textInputEdit.setVisibility(VISIBLE);
        recordButton.setVisibility(GONE);
        textInputEdit.setCursorVisible(false);
        featureBoard.setVisibility(View.VISIBLE);
        // The board is made visible before focus is cleared. The focus listener only hides the
        // board when focus is gained, so losing focus here leaves it showing.
        textInputEdit.clearFocus();
        hideKeyBoard();
        featureSwitchImage.setImageLevel(0);
        if (emoticonListener != null) {
            emoticonListener.onShow(featureBoard);
        }
    }

    /**
     * Only hides the board. Unlike closeEmoticonBoard, it does not refocus the field or show the
     * keyboard.
     */
    private void closeFeatureBroad() {
        featureSwitchImage.setImageLevel(0);
        featureBoard.setVisibility(GONE);
    }

    /**
     * Hides the keyboard first, then shows the board in text mode with the emoticon level reset,
     * so at most one of the two board icons is at level 1.
     */
    private void openFeatureBroad() {
        hideKeyBoard();
        featureSwitchImage.setImageLevel(1);
        emoticonSwitchImage.setImageLevel(0);
        featureBoard.setVisibility(VISIBLE);
        inputSwitchImage.setImageLevel(0);
        recordButton.setVisibility(GONE);
        textInputEdit.setVisibility(VISIBLE);
        textInputEdit.setCursorVisible(false);
        textInputEdit.clearFocus();
        if (featureBoardListener != null) {
            featureBoardListener.onShow(featureBoard);
        }
    }

    /**
     * The text field is hidden before hideKeyBoard runs; the keyboard is hidden using this field
     * as its target.
     */
    private void switchToAudioInput() {
        emoticonSwitchImage.setImageLevel(0);
        inputSwitchImage.setImageLevel(1);
        textInputEdit.setVisibility(GONE);
        recordButton.setVisibility(VISIBLE);
        featureBoard.setVisibility(View.GONE);
        hideKeyBoard();
        textInputEdit.clearFocus();
        featureSwitchImage.setImageLevel(0);
    }

    /**
     * The emoticon and feature levels are not reset here directly. requestFocus fires the focus
     * listener, which resets them when focus is actually gained.
     */
    private void switchToTextInput() {
        inputSwitchImage.setImageLevel(0);
        textInputEdit.setVisibility(VISIBLE);
        recordButton.setVisibility(GONE);
        featureBoard.setVisibility(View.GONE);
        textInputEdit.requestFocus();
        textInputEdit.setCursorVisible(true);
        showKeyBoard();
    }

    TextWatcher inputTextWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, "" hides the send button and shows the feature switch, while "a" shows
            // the send button and hides the feature switch. The two are never visible together.
            boolean containsText = s != null
                    && !TextUtils.isEmpty(s.toString());
            sendButtonContainer.setVisibility(containsText ? VISIBLE
                    : GONE);
            featureSwitchImage.setVisibility(containsText ? GONE
                    : VISIBLE);
        }
    };

    /**
     * Unlike hideKeyBoard, this does not toggle the soft-input adjust setting.
     */
    public void closeInput() {
        KeyboardUtils.hideKeyBoard(textInputEdit);
        textInputEdit.clearFocus();
    }

    public void setOnFeatureBoardShowListener (OnFeatureBoardShowListener listener) {
        featureBoardListener = listener;
    }

    public interface OnFeatureBoardShowListener {
        void onShow(View view);
    }

    public void setOnEmoticonShowListener (OnEmoticonShowListener listener) {
        emoticonListener = listener;
    }

    public interface OnEmoticonShowListener {
        void onShow(View view);
    }

    @Override
    public void cleanTextInput() {
        // Setting "" fires afterTextChanged, which hides the send button again.
        textInputEdit.setText("");
    }

    /**
     * Sets the soft-input adjust flag to true now and posts a reset to false 200 ms later on the
     * edit text. The reset is queued before the keyboard is hidden.
     */
    private void hideKeyBoard () {
        KeyboardUtils.setSoftInputAdjust(context, true);
        textInputEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.setSoftInputAdjust(context, false);
            }
        }, 200);
        KeyboardUtils.hideKeyBoard(textInputEdit);
    }

    private void showKeyBoard () {
        KeyboardUtils.showKeyBoard(textInputEdit);
    }
}

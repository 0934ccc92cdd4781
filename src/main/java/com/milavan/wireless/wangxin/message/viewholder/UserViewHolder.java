/*
 * Base for chat message rows that carry an avatar and a send-state indicator. The constructor only
 * stores the root view, the side and the sender. init() later looks up the views, shows the avatar
 * and content area for the chosen side, and then lets subclasses find their own views. bindData
 * loads the avatar, shows the failure icon or progress spinner from the message's send state,
 * attaches a resend handler to the failure icon, and finally calls bindModel for the subclass
 * content. init must run before bindData, because the view fields stay null until then.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.milavan.wireless.wangxin.R;

import unnamed.AppLogger;
import unnamed.ImageLoader;
import unnamed.MessageSendContract;
import unnamed.SendingMessageTracker;

/**
 * 头像部分
 */

public abstract class UserViewHolder extends MessageViewHolder {

    private static String TAG = "IM_MESSAGE_SENDER";

    /**
     * Chooses which side of the row is used: Left picks the left_ views, and any other value picks
     * the right_ ones.
     */
    public enum ViewDirection {
        Left,
        Right
    }

    private View rootView;
    private ViewDirection direction;
    private ImageView userIcon;
    private ImageView sendFailImage;
    private View sendStateProgress;
    private View contentLayout;

    /**
     * Used to resend a failed message; when it is null, tapping the failure icon only writes a log
     * line.
     */
    private MessageSendContract.Presenter messageSender;

    public UserViewHolder(View rootView, ViewDirection type, MessageSendContract.Presenter messageSender) {
        super(rootView);

        this.messageSender = messageSender;
        this.rootView = rootView;
        direction = type;
    }

    @Override
    public void init() {
        initView(rootView, direction);
    }

    private void initView(View rootView, ViewDirection type) {
        sendFailImage = (ImageView) rootView.findViewById(R.id.send_state);
        sendStateProgress = rootView.findViewById(R.id.send_state_progress);

        if (type == ViewDirection.Left) {
            userIcon = (ImageView) rootView.findViewById(R.id.left_user_icon);
            userIcon.setVisibility(View.VISIBLE);
            contentLayout = rootView.findViewById(R.id.left_content_layout);
            contentLayout.setVisibility(View.VISIBLE);

            // The subclass hooks run after the shared avatar and content layout are made visible,
            // and they receive the whole root view.
            initLeftView(rootView);
        } else {
            userIcon = (ImageView) rootView.findViewById(R.id.right_user_icon);
            userIcon.setVisibility(View.VISIBLE);
            contentLayout = rootView.findViewById(R.id.right_content_layout);
            contentLayout.setVisibility(View.VISIBLE);

            initRightView(rootView);
        }
    }

    abstract void initLeftView(View contentRoot);

    abstract void initRightView(View contentRoot);

    /**
     *
     * @param userIconUrl 头像的url地址
     */
    @Override
    public void bindData(String userIconUrl, final YWMessage message) {
        if (userIcon != null) {
            ImageLoader.getInstance().loadImage(userIcon, userIconUrl);
        }

        bindSendState(message);

        // Each bind replaces the previous listener, so a recycled row resends the message it
        // currently shows rather than an earlier one.
        sendFailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.i(TAG, "Resend fail message " + message.getMsgId());

                if (messageSender != null) {
                    // The callback updates the indicator in place: progress shows the spinner,
                    // success hides both views, and error shows the failure icon again.
                    messageSender.sendMessage(message, new IWxCallback() {

                        @Override
                        public void onSuccess(Object... arg0) {
                            sendFailImage.setVisibility(View.GONE);
                            sendStateProgress.setVisibility(View.GONE);
                            AppLogger.i(TAG, "Resend success message " + message.getMsgId());
                        }

                        @Override
                        public void onProgress(int arg0) {
                            sendFailImage.setVisibility(View.GONE);
                            sendStateProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(int arg0, String arg1) {
                            sendFailImage.setVisibility(View.VISIBLE);
                            sendStateProgress.setVisibility(View.GONE);
                            AppLogger.i(TAG, "Resend fail message " + message.getMsgId());
                        }
                    });
                }
            }
        });

        // Subclass content is bound last, after the shared avatar and send-state views are set.
        bindModel(message);
    }

    /**
     * Both indicators are hidden first, so a recycled row never keeps the previous message's
     * state; a null state and the delivered states leave both hidden.
     */
    private void bindSendState(YWMessage message) {
        // 消息的发送状态绑定
        sendFailImage.setVisibility(View.GONE);
        sendStateProgress.setVisibility(View.GONE);
        YWMessageType.SendState sendState = message.getHasSend();
        if (sendState == null) {
            sendFailImage.setVisibility(View.GONE);
            sendStateProgress.setVisibility(View.GONE);
        } else if (sendState == YWMessageType.SendState.failed) {
            sendFailImage.setVisibility(View.VISIBLE);
            sendStateProgress.setVisibility(View.GONE);
        } else if ((sendState == YWMessageType.SendState.init) || (sendState == YWMessageType.SendState.readed) || (sendState == YWMessageType.SendState.received) || (sendState == YWMessageType.SendState.sended)) {
            sendFailImage.setVisibility(View.GONE);
            sendStateProgress.setVisibility(View.GONE);
        } else if (sendState == YWMessageType.SendState.sending) {
            // A message marked sending that SendingMessageTracker does not report as in flight is
            // shown as failed, so the user can tap the icon to resend it.
            if(SendingMessageTracker.getInstance().isSending(message.getMsgId())) {
                sendFailImage.setVisibility(View.GONE);
                sendStateProgress.setVisibility(View.VISIBLE);
            } else {
                sendFailImage.setVisibility(View.VISIBLE);
                sendStateProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the subclass's own content views; it is called at the end of every bindData.
     */
    abstract void bindModel(YWMessage message);
}

/*
 * Displays messages of an unrecognized type through the text-message layout, replacing the text
 * with a fixed notice and logging the raw content.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;

import unnamed.AppLogger;
import unnamed.MessageSendContract;

/**
 * Unknown的Viewholder用于显示未识别的消息
 */

public class UnknownViewHolder extends TextViewHolder {

    public UnknownViewHolder(View rootView, ViewDirection type, MessageSendContract.Presenter messageSender) {
        super(rootView, type, messageSender);
    }

    @Override
    void bindModel(YWMessage message) {
        super.bindModel(message);

        // Runs after super.bindModel, so this notice replaces whatever text the parent set; a
        // message with sub type 9 shows as "[9]" followed by the notice.
        mMsgContent.setText("[" + message.getSubType() + "]此类型消息暂时不支持显示，您可以到手机淘宝上查看。");
        AppLogger.i("MESSAGE_UNKNOWN", message.getContent());
    }
}

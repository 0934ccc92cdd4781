/*
 * Shows a plain text message in a user bubble. initLeftView or initRightView points mMsgContent at
 * the left or right text view and makes it visible, and bindModel runs the content through
 * EmoticonParser before setting it.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.R;

import unnamed.EmoticonParser;
import unnamed.MessageSendContract;

public class TextViewHolder extends UserViewHolder {

    /**
     * Set by initLeftView or initRightView; bindModel assumes one of them has already run.
     */
    protected TextView mMsgContent;

    public TextViewHolder(View itemView, ViewDirection direction,MessageSendContract.Presenter presenter) {
        super(itemView, direction,presenter);
    }

    @Override
    void initLeftView(View convertView) {
        mMsgContent = (TextView)convertView.findViewById(R.id.left_text);
        mMsgContent.setVisibility(View.VISIBLE);
    }

    @Override
    void initRightView(View convertView) {
        mMsgContent = (TextView)convertView.findViewById(R.id.right_text);
        mMsgContent.setVisibility(View.VISIBLE);
    }


    @Override
    void bindModel(YWMessage message) {
        // 表情解析
        CharSequence chars = EmoticonParser.parser(mMsgContent.getContext(), message.getContent());
        mMsgContent.setText(chars);
    }
}

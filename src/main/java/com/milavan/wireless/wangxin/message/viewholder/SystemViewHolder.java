/*
 * Shows a plain system notice. init finds the notice container, makes it visible and caches the
 * text view. bindData writes the message's raw content into that text view, so init must have run
 * first.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.view.View;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.R;

public class SystemViewHolder extends MessageViewHolder {

    private TextView content;

    private View sysMsgContainer;

    public SystemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void init() {
        sysMsgContainer = itemView.findViewById(R.id.sys_msg);
        sysMsgContainer.setVisibility(View.VISIBLE);

        content = (TextView) itemView.findViewById(R.id.sys_msg_text);
    }

    @Override
    public void bindData(String msg, YWMessage ywMessage) {
        String c = ywMessage.getContent();
        content.setText(c);
    }
}

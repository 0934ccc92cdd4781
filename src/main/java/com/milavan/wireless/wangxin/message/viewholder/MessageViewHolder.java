/*
 * Abstract RecyclerView holder for chat rows: subclasses set up their views in init and show a
 * message with a user-info string in bindData.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {

    public MessageViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void init();

    public abstract void bindData(String userInfo, YWMessage message);

}

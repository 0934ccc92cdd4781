/*
 * Renders a profile-card message as an avatar, a display name and an account line inside the
 * layout that StubViewHolder inflates. initView only looks up the three views. bindModel uses the
 * message directly when it already is a ProfileCardMessage. Otherwise it copies the message's
 * fields into a new ProfileCardMessage and unpacks the JSON body into it with
 * ProfileCardMessagePacker, then reads the card fields from that object.
 */
package com.milavan.wireless.wangxin.message.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.milavan.wireless.wangxin.R;

import unnamed.ImageLoader;
import unnamed.MessageSendContract;

public class ProfileCardViewHolder extends StubViewHolder {

    public ProfileCardViewHolder(View itemView, ViewDirection direction, MessageSendContract.Presenter sender) {
        super(itemView, direction, sender);
    }

    private ImageView avatar;
    private TextView name;
    private TextView account;

    @Override
    void initView(View stubView) {
        findViews(stubView);
    }

    @Override
    int getStubLayoutId() {
        return R.layout.aliwx_chatting_detail_profilecard_item;
    }

    private void findViews(View v) {
        avatar = (ImageView) v.findViewById(R.id.profile_card_head);
        name = (TextView) v.findViewById(R.id.profile_card_name);
        account = (TextView) v.findViewById(R.id.profile_card_account);
    }

    @Override
    void bindModel(YWMessage message) {
        IProfileCardPackerMessage msg = null;

        if (message instanceof ProfileCardMessage) {
            msg = (ProfileCardMessage) message;
        } else {
            // The order matters: unpacking reads the content that the copy step just set.
            msg = initProfileCardMessage(message);
            unpackProfileCardMessage(msg);
        }

        setImageView(avatar, msg.getProfileCardAvatarUrl());
        name.setText(msg.getProfileCardShowName());
        // The short user id from AccountUtils follows a fixed label prefix.
        account.setText("账号：" + AccountUtils.getShortUserID(msg.getProfileCardUserId()));
    }

    /**
     * For an empty URL, the default head drawable is set after the loader call.
     */
    private void setImageView(ImageView avatar, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().loadImage(avatar, imgUrl);
        } else {
            ImageLoader.getInstance().loadImage(avatar, imgUrl);
            avatar.setImageResource(R.drawable.aliwx_tribe_head_default);
        }
    }

    private IProfileCardPackerMessage initProfileCardMessage(YWMessage msg) {
        // Building a fresh object leaves the incoming message unchanged while the packer fills
        // card fields.
        ProfileCardMessage newMsg = new ProfileCardMessage();
        newMsg.setAuthorId(msg.getAuthorUserId());
        newMsg.setAuthorName(msg.getAuthorUserName());
        newMsg.setSubType(msg.getSubType());
        newMsg.setTime(msg.getTime());
        if (msg instanceof ProfileCardMessage) {
            String cardUserId = ((ProfileCardMessage) msg).getProfileCardUserId();
            newMsg.setProfileCardUserId(cardUserId);
        }
        newMsg.setContent(msg.getMessageBody().getContent());
        newMsg.setMsgId(msg.getMsgId());
        return newMsg;
    }

    private void unpackProfileCardMessage(IProfileCardPackerMessage msg) {
        JsonPacker packer = new ProfileCardMessagePacker(msg);
        // Empty content skips unpacking, so the card fields keep whatever the copy step set.
        if (!TextUtils.isEmpty(msg.getContent())) {
            packer.unpackData(msg.getContent());
        }
    }
}

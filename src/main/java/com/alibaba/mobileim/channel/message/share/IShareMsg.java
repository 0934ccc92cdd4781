/*
 * A read-only view of a share message: text fields for the content and picture, the picture size
 * and sub type as ints, and the feed ids as longs.
 */
package com.alibaba.mobileim.channel.message.share;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * Share message (sub type 55): a shared link, text or feed with its picture. shareMsgSubtype 9 is
 * a text share, 10 and 11 titled shares; snsId and feedId are set for feed shares.
 */
public interface IShareMsg extends IMsg {

	String getText();

	String getLink();

	String getShareMsgItems();

	int getShareMsgSubtype();

	String getTitle();

	String getImage();

	long getSnsId();

	long getFeedId();

	int getImgHeight();

	int getImgWidth();

	int getOriginalType();
}

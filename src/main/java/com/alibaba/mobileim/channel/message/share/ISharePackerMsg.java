/*
 * Adds a setter for each IShareMsg field, plus setFrom, which has no getter here. ShareMsgPacker
 * calls setFrom only when the JSON carries a from key.
 */
package com.alibaba.mobileim.channel.message.share;

/**
 * A share message that ShareMsgPacker can fill when unpacking.
 */
public interface ISharePackerMsg extends IShareMsg {

	void setText(String text);

	void setLink(String link);

	void setShareMsgItems(String items);

	void setShareMsgSubtype(int subtype);

	void setTitle(String title);

	void setImage(String image);

	void setSnsId(long snsId);

	void setFeedId(long feedId);

	void setFrom(String from);

	void setImgHeight(int imgHeight);

	void setImgWidth(int imgWidth);

	void setOriginalType(int originalType);
}

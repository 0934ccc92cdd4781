/*
 * Holds the eleven share fields on a MessageItem built from its message id, and the accessors
 * store and return values with no checks. The from value that ShareMsgPacker reads and writes is
 * not kept in this class, so it comes from MessageItem.
 */
package com.alibaba.mobileim.channel.message.share;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * A received share message (sub type 55), filled by ShareMsgPacker from the item's JSON.
 */
public class ShareMsg extends MessageItem implements ISharePackerMsg {

	private String text;
	private String link;
	/**
	 * Kept as the raw text of the items key; nothing here parses it.
	 */
	private String shareMsgItems;
	private int shareMsgSubtype;
	private String title;
	private String image;
	/**
	 * This is 0 when unset or when the JSON had no snsId, and feedId behaves the same way.
	 */
	private long snsId;
	private long feedId;
	/**
	 * Taken from the JSON, or 0 when absent, with no unit or range checked here; imgWidth works
	 * the same way.
	 */
	private int imgHeight;
	private int imgWidth;
	private int originalType;

	/**
	 * The fields start null or 0 until the packer or a caller sets them.
	 */
	public ShareMsg(long msgId) {
		super(msgId);
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getLink() {
		return link;
	}

	@Override
	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public String getShareMsgItems() {
		return shareMsgItems;
	}

	@Override
	public void setShareMsgItems(String items) {
		this.shareMsgItems = items;
	}

	@Override
	public int getShareMsgSubtype() {
		return shareMsgSubtype;
	}

	@Override
	public void setShareMsgSubtype(int subtype) {
		this.shareMsgSubtype = subtype;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getImage() {
		return image;
	}

	@Override
	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public long getSnsId() {
		return snsId;
	}

	@Override
	public void setSnsId(long snsId) {
		this.snsId = snsId;
	}

	@Override
	public long getFeedId() {
		return feedId;
	}

	@Override
	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}

	@Override
	public int getImgHeight() {
		return imgHeight;
	}

	@Override
	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	@Override
	public int getImgWidth() {
		return imgWidth;
	}

	@Override
	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	@Override
	public int getOriginalType() {
		return originalType;
	}

	@Override
	public void setOriginalType(int originalType) {
		this.originalType = originalType;
	}
}

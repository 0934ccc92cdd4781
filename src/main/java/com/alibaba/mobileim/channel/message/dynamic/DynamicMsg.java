/*
 * Adds the six dynamic card fields to a MessageItem built from its message id. Each getter returns
 * exactly what the matching setter stored, with no parsing or checks, so unset fields read as
 * null.
 */
package com.alibaba.mobileim.channel.message.dynamic;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * A received dynamic card message (sub type 112), filled by DynamicMsgPacker.
 */
public class DynamicMsg extends MessageItem implements IDynamicPackerMsg {

	private String bizType;
	private String bizUuid;
	/**
	 * Any string is stored as given, so values other than "add" or "update" are kept without
	 * complaint.
	 */
	private String opType;
	/**
	 * Only matters for an update, where it names the card message to refresh.
	 */
	private String originMsgId;
	private String title;
	private String bizAccount;

	/**
	 * The id goes straight to MessageItem, and the card fields stay null until a packer or caller
	 * sets them.
	 */
	public DynamicMsg(long msgId) {
		super(msgId);
	}

	@Override
	public String getBizType() {
		return bizType;
	}

	@Override
	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	@Override
	public String getBizUuid() {
		return bizUuid;
	}

	@Override
	public void setBizUuid(String bizUuid) {
		this.bizUuid = bizUuid;
	}

	@Override
	public String getOpType() {
		return opType;
	}

	@Override
	public void setOpType(String opType) {
		this.opType = opType;
	}

	@Override
	public String getOriginMsgId() {
		return originMsgId;
	}

	@Override
	public void setOriginMsgId(String originMsgId) {
		this.originMsgId = originMsgId;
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
	public String getBizAccount() {
		return bizAccount;
	}

	@Override
	public void setBizAccount(String bizAccount) {
		this.bizAccount = bizAccount;
	}
}

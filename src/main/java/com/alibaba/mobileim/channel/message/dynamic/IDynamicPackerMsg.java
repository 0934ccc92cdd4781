/*
 * Declares the getter and setter pairs that a dynamic card message must offer, so that one packer
 * can both read and fill it. It holds no state and adds only these six text fields to IMsg.
 */
package com.alibaba.mobileim.channel.message.dynamic;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * Dynamic card message (sub type 112) as DynamicMsgPacker reads and writes it: opType "add"
 * creates a card, "update" refreshes the card whose message id is originMsgId.
 */
public interface IDynamicPackerMsg extends IMsg {

	String getBizType();

	void setBizType(String bizType);

	String getBizUuid();

	void setBizUuid(String bizUuid);

	String getOpType();

	void setOpType(String opType);

	String getOriginMsgId();

	void setOriginMsgId(String originMsgId);

	String getTitle();

	void setTitle(String title);

	String getBizAccount();

	void setBizAccount(String bizAccount);
}

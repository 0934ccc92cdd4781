/*
 * Encodes and decodes a pushed message of seven tagged fields in one fixed order: strings, a long
 * id, an int and a long time, a name, and the raw message bytes. size must count every field
 * exactly, because packData writes into an array of that length without bounds checks. unpackData
 * rejects bodies with fewer than 7 fields.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Push of one IM message to its receiver, 7 fields in a fixed order: msgFromId, msgToId, msgId,
 * sendTime (seconds), sendTimeMillis, nickName and message (the packed MessageBody).
 */
public class ImNtfImmessage extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1020010;

	private String msgFromId_;
	private String msgToId_;
	private long msgId_;
	private int sendTime_;
	private long sendTimeMillis_;
	private String nickName_;
	private byte[] message_;

	public String getMsgFromId() {
		return msgFromId_;
	}

	public void setMsgFromId(String msgFromId) {
		this.msgFromId_ = msgFromId;
	}

	public String getMsgToId() {
		return msgToId_;
	}

	public void setMsgToId(String msgToId) {
		this.msgToId_ = msgToId;
	}

	public long getMsgId() {
		return msgId_;
	}

	public void setMsgId(long msgId) {
		this.msgId_ = msgId;
	}

	public int getSendTime() {
		return sendTime_;
	}

	public void setSendTime(int sendTime) {
		this.sendTime_ = sendTime;
	}

	public long getSendTimeMillis() {
		return sendTimeMillis_;
	}

	public void setSendTimeMillis(long sendTimeMillis) {
		this.sendTimeMillis_ = sendTimeMillis;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName) {
		this.nickName_ = nickName;
	}

	public byte[] getMessage() {
		return message_;
	}

	public void setMessage(byte[] message) {
		this.message_ = message;
	}

	public int size() {
		// count byte, 4 strings/bytes (tag + length), 2 longs (tag + 8), 1 int (tag + 4)
		int size = 1 + 4 * 5 + 2 * 9 + 5;
		// Example: all strings empty and message null gives 1 + 20 + 18 + 5 = 44, rounded to 48.
		size += stringLen(msgFromId_) + stringLen(msgToId_) + stringLen(nickName_);
		// The message bytes are counted as they are, with no UTF-8 conversion, matching packBytes.
		size += message_ == null ? 0 : message_.length;
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 7);
		packByte((byte) 64);
		packString(msgFromId_);
		packByte((byte) 64);
		packString(msgToId_);
		packByte((byte) 7);
		packLong(msgId_);
		packByte((byte) 6);
		packInt(sendTime_);
		packByte((byte) 7);
		packLong(sendTimeMillis_);
		packByte((byte) 64);
		packString(nickName_);
		packByte((byte) 64);
		// Written with the same string tag as text, but the bytes go out unchanged. A null message
		// goes out as length 0.
		packBytes(message_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// Any count of 7 or more passes; fields past the seventh are ignored.
			if (unpackByte() < 7) {
				return 3;
			}
			checkFieldType(64);
			msgFromId_ = unpackString();
			checkFieldType(64);
			msgToId_ = unpackString();
			checkFieldType(7);
			msgId_ = unpackLong();
			checkFieldType(6);
			sendTime_ = unpackInt();
			checkFieldType(7);
			// Order matters: sendTime (an int) comes before sendTimeMillis (a long), so swapping
			// them fails the tag check with 5.
			sendTimeMillis_ = unpackLong();
			checkFieldType(64);
			nickName_ = unpackString();
			checkFieldType(64);
			// Read as raw bytes, never decoded as a string; a length of 0 yields an empty array.
			message_ = unpackBytes();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

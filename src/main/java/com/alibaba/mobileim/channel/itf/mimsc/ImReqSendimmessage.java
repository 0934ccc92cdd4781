/*
 * Encodes and decodes a request for sending one message, as five tagged fields in a fixed order: a
 * target id, a long id, an int type, a name, and the message bytes. The bytes are carried
 * unchanged. unpackData needs at least 5 fields and reports failures as PackException codes.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Send request for one P2P message, 5 fields in a fixed order: toId, msgId, type (0 a packed
 * MessageBody, 80 raw custom content), nickName and message (the bytes from ISocketMsgPacker).
 */
public class ImReqSendimmessage extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1000021;

	private String toId_;
	private long msgId_;
	private int type_;
	private String nickName_;
	private byte[] message_;

	public String getToId() {
		return toId_;
	}

	public void setToId(String toId) {
		this.toId_ = toId;
	}

	public long getMsgId() {
		return msgId_;
	}

	public void setMsgId(long msgId) {
		this.msgId_ = msgId;
	}

	public int getType() {
		return type_;
	}

	public void setType(int type) {
		this.type_ = type;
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
		// Count byte, toId (5), msgId (tag + 8 = 9), type (5), nickName (5), message (5), plus the
		// string and message bytes. For example, toId "ab", nickName "" and 3 message bytes give
		// 30 + 2 + 3 = 35, rounded to 40.
		int size = 1 + 5 + 9 + 5 + 5 + 5 + stringLen(toId_) + stringLen(nickName_);
		size += message_ == null ? 0 : message_.length;
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		// Five fields; the reader checks this count before anything else.
		packByte((byte) 5);
		packByte((byte) 64);
		packString(toId_);
		packByte((byte) 7);
		packLong(msgId_);
		packByte((byte) 6);
		packInt(type_);
		packByte((byte) 64);
		packString(nickName_);
		packByte((byte) 64);
		// packBytes, not packString, so the message goes out byte for byte with no charset
		// conversion.
		packBytes(message_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// Counts of 5 or more pass; extra fields and the zero padding are not read.
			if (unpackByte() < 5) {
				return 3;
			}
			checkFieldType(64);
			toId_ = unpackString();
			checkFieldType(7);
			msgId_ = unpackLong();
			checkFieldType(6);
			type_ = unpackInt();
			checkFieldType(64);
			nickName_ = unpackString();
			checkFieldType(64);
			message_ = unpackBytes();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

/*
 * Encodes and decodes the send-message answer as five tagged fields. The two long fields use a
 * different tag from the ints and take 9 bytes each in size(). Both methods walk the fields in one
 * order, and that order is the wire contract, so a new field must go in at the same position in
 * size(), packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Answer to ImReqSendimmessage, 5 fields in a fixed order: retcode, toId, msgId, sendTime (server
 * time in seconds) and sendTimeMillis.
 */
public class ImRspSendimmessage extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1010021;

	private int retcode_;
	private String toId_;
	private long msgId_;
	private int sendTime_;
	private long sendTimeMillis_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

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

	public int size() {
		// Count 1, retcode 5, toId header 5, msgId 9, sendTime 5, sendTimeMillis 9, plus toId's
		// bytes; a toId of stringLen 8 gives 42 before roundSize.
		return roundSize(1 + 5 + 5 + 9 + 5 + 9 + stringLen(toId_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 5);
		packByte((byte) 6);
		packInt(retcode_);
		packByte((byte) 64);
		packString(toId_);
		packByte((byte) 7);
		packLong(msgId_);
		packByte((byte) 6);
		packInt(sendTime_);
		packByte((byte) 7);
		packLong(sendTimeMillis_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			if (unpackByte() < 5) {
				return 3;
			}
			// Fields read before a failing one keep their new values; the caller learns of the
			// failure only through the returned code.
			checkFieldType(6);
			retcode_ = unpackInt();
			checkFieldType(64);
			toId_ = unpackString();
			checkFieldType(7);
			msgId_ = unpackLong();
			checkFieldType(6);
			sendTime_ = unpackInt();
			checkFieldType(7);
			sendTimeMillis_ = unpackLong();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

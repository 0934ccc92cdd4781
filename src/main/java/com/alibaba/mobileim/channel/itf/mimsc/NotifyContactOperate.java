/*
 * Turns a contact-operation notice into a sized byte buffer and back: one tagged int for the
 * operation type, followed by three tagged strings. optype_ is a byte on the object but an int on
 * the wire, so unpackData narrows it with a cast that keeps only the low 8 bits. toString prints
 * every field, including the text the peer attached.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Contact operation notice (add request, accept, delete ...), 4 fields in a fixed order: optype,
 * peerId, peerName and message (the text the peer attached).
 */
public class NotifyContactOperate extends PackData implements ItfPacker {

	private byte optype_;
	private String peerId_;
	private String peerName_;
	private String message_;

	public byte getOptype() {
		return optype_;
	}

	public void setOptype(byte optype) {
		this.optype_ = optype;
	}

	public String getPeerId() {
		return peerId_;
	}

	public void setPeerId(String peerId) {
		this.peerId_ = peerId;
	}

	public String getPeerName() {
		return peerName_;
	}

	public void setPeerName(String peerName) {
		this.peerName_ = peerName;
	}

	public String getMessage() {
		return message_;
	}

	public void setMessage(String message) {
		this.message_ = message;
	}

	public int size() {
		// Count 1, tagged optype 5, three string headers at 5 each, then the strings' bytes;
		// peerId, peerName and message of stringLen 6, 4 and 0 give 31 before roundSize.
		return roundSize(1 + 5 + 5 + 5 + 5 + stringLen(peerId_) + stringLen(peerName_)
				+ stringLen(message_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 4);
		packByte((byte) 6);
		packInt(optype_);
		packByte((byte) 64);
		packString(peerId_);
		packByte((byte) 64);
		packString(peerName_);
		packByte((byte) 64);
		packString(message_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// A count of 4 or more passes; extra fields are ignored.
			if (unpackByte() < 4) {
				return 3;
			}
			checkFieldType(6);
			optype_ = (byte) unpackInt();
			checkFieldType(64);
			peerId_ = unpackString();
			checkFieldType(64);
			peerName_ = unpackString();
			checkFieldType(64);
			message_ = unpackString();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "NotifyContactOperate{optype=" + optype_ + ", peerId=" + peerId_ + ", peerName=" + peerName_
				+ ", message=" + message_ + "}";
	}
}

/*
 * Writes one recent-contact entry into a parent response's PackData and reads it back from the
 * parent's cursor, with no buffer of its own. Its size() is not rounded, because the parent adds
 * it to the list total and rounds once.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * One entry of the recent contact list, packed as a struct of 3 fields inside the response's
 * buffer: contactId, lastTime (seconds) and message (the last message's summary).
 */
public class RctMsg {

	private String contactId_;
	private long lastTime_;
	private String message_;

	public String getContactId() {
		return contactId_;
	}

	public void setContactId(String contactId) {
		this.contactId_ = contactId;
	}

	public long getLastTime() {
		return lastTime_;
	}

	public void setLastTime(long lastTime) {
		this.lastTime_ = lastTime;
	}

	public String getMessage() {
		return message_;
	}

	public void setMessage(String message) {
		this.message_ = message;
	}

	public int size() {
		// Count 1, contactId header 5, lastTime 9, message header 5: 20 fixed bytes plus both
		// strings' bytes.
		return 1 + 5 + 9 + 5 + PackData.stringLen(contactId_) + PackData.stringLen(message_);
	}

	public void packData(PackData out) {
		out.packByte((byte) 3);
		out.packByte((byte) 64);
		out.packString(contactId_);
		out.packByte((byte) 7);
		out.packLong(lastTime_);
		out.packByte((byte) 64);
		out.packString(message_);
	}

	public void unpackData(PackData in) throws PackException {
		// Thrown rather than returned, so the parent's catch maps it to 3.
		if (in.unpackByte() < 3) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		in.checkFieldType(64);
		contactId_ = in.unpackString();
		in.checkFieldType(7);
		lastTime_ = in.unpackLong();
		in.checkFieldType(64);
		message_ = in.unpackString();
	}
}

/*
 * One contact record, written into and read from another bean's PackData at that bean's current
 * cursor, for example as a list element. It does not extend PackData and owns no buffer. It packs
 * a count byte, two strings and a long, and it reads them back in the same order.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * A contact of the contact list, packed as a struct of 3 fields: contactId, nickName, groupId.
 */
public class ContactInfo {

	private String contactId_;
	private String nickName_;
	private long groupId_;

	public String getContactId() {
		return contactId_;
	}

	public void setContactId(String contactId) {
		this.contactId_ = contactId;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName) {
		this.nickName_ = nickName;
	}

	public long getGroupId() {
		return groupId_;
	}

	public void setGroupId(long groupId) {
		this.groupId_ = groupId;
	}

	public int size() {
		// Count byte, two string fields (5 each) and a long field (tag + 8 = 9), plus the string
		// bytes. No rounding here, because the enclosing body rounds its own total.
		return 1 + 5 + 5 + 9 + PackData.stringLen(contactId_) + PackData.stringLen(nickName_);
	}

	public void packData(PackData out) {
		out.packByte((byte) 3);
		out.packByte((byte) 64);
		out.packString(contactId_);
		out.packByte((byte) 64);
		out.packString(nickName_);
		out.packByte((byte) 7);
		out.packLong(groupId_);
	}

	public void unpackData(PackData in) throws PackException {
		// Throws instead of returning a code, so the enclosing bean's unpackData turns the failure
		// into its return value.
		if (in.unpackByte() < 3) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		in.checkFieldType(64);
		contactId_ = in.unpackString();
		in.checkFieldType(64);
		nickName_ = in.unpackString();
		in.checkFieldType(7);
		groupId_ = in.unpackLong();
	}
}

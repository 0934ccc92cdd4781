/*
 * Carries one contact-list response between a PackData buffer and its fields. packData sizes a
 * buffer with size(), then writes a field count byte and each field as a type tag followed by its
 * value. Each ContactInfo item writes itself into this same buffer. unpackData reads the fields
 * back in the same order and returns a numeric code instead of letting exceptions escape, so the
 * field order and tags in the two methods must stay in step.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

/**
 * Contact list response with 3 fields: retcode (0, or -2 for a partial list), timestamp (version
 * of the list) and the list of ContactInfo structs.
 */
public class ImRspGetUnionContact extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x2010001;

	private int retcode_;
	private int timestamp_;
	private ArrayList<ContactInfo> contactList_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	public int getTimestamp() {
		return timestamp_;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	public ArrayList<ContactInfo> getContactList() {
		return contactList_;
	}

	public void setContactList(ArrayList<ContactInfo> contactList) {
		this.contactList_ = contactList;
	}

	public int size() {
		// Count byte 1, retcode and timestamp at 5 each (tag plus int), and 6 for the list header
		// (tag, element type, int count); each item then adds its own size.
		int size = 1 + 5 + 5 + 6;
		if (contactList_ != null) {
			for (int i = 0; i < contactList_.size(); i++) {
				size += contactList_.get(i).size();
			}
		}
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 3);
		packByte((byte) 6);
		packInt(retcode_);
		packByte((byte) 6);
		packInt(timestamp_);
		packByte((byte) 80);
		packByte((byte) 9);
		if (contactList_ == null) {
			packInt(0);
		} else {
			packInt(contactList_.size());
			for (int i = 0; i < contactList_.size(); i++) {
				contactList_.get(i).packData(this);
			}
		}
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			if (unpackByte() < 3) {
				return 3;
			}
			checkFieldType(6);
			retcode_ = unpackInt();
			checkFieldType(6);
			timestamp_ = unpackInt();
			checkFieldType(80);
			int len = unpackInt();
			// The count is checked before it sizes the ArrayList, so a negative value never
			// reaches the constructor; either bad value gives code 3.
			if (len < 0 || len > MAX_LENGTH) {
				throw new PackException(3, "PACK_LENGTH_ERROR");
			}
			contactList_ = new ArrayList<ContactInfo>(len);
			for (int i = 0; i < len; i++) {
				ContactInfo item = new ContactInfo();
				item.unpackData(this);
				contactList_.add(item);
			}
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

/*
 * Encodes and decodes a request of two int fields for the contact list. The size is fixed, and
 * unpackData checks the count and both int tags in order, returning 0 or an error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Request for the contact list of all domains, 2 fields in a fixed order: timestamp (the version of
 * the list the client holds) and count (how many contacts the client holds). The answer is an
 * ImRspGetUnionContact.
 */
public class ImReqGetUnionContact extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x2000001;

	private int timestamp_;
	private int count_;

	public int getTimestamp() {
		return timestamp_;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	public int getCount() {
		return count_;
	}

	public void setCount(int count) {
		this.count_ = count;
	}

	public int size() {
		// Count byte plus two int fields of 5 bytes is 11, padded to 16.
		return roundSize(1 + 5 * 2);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		// Two fields, so a reader requires a count of at least 2.
		packByte((byte) 2);
		packByte((byte) 6);
		packInt(timestamp_);
		packByte((byte) 6);
		packInt(count_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// A count of 2 or more passes, and only the two int fields are read.
			if (unpackByte() < 2) {
				return 3;
			}
			checkFieldType(6);
			timestamp_ = unpackInt();
			checkFieldType(6);
			count_ = unpackInt();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

/*
 * Encodes and decodes a request of a single int field. The size is fixed, and unpackData reads the
 * count and the int tag, returning 0 or an error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Request for the contact group list, 1 field: timestamp, the version of the list the client
 * holds. The answer is an ImRspGetWwGroup.
 */
public class ImReqGetWwGroup extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1000008;

	private int timestamp_;

	public int getTimestamp() {
		return timestamp_;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	public int size() {
		// Count byte plus one int field is 6, padded to 8, so two zero bytes trail the body.
		return roundSize(1 + 5 * 1);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 1);
		packByte((byte) 6);
		packInt(timestamp_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// A count of 0 is rejected as code 3; any larger count reads just the one field.
			if (unpackByte() < 1) {
				return 3;
			}
			checkFieldType(6);
			timestamp_ = unpackInt();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

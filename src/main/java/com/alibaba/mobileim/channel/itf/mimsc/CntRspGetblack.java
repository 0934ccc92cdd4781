/*
 * Encodes and decodes a response of a return code followed by a list of strings. The list is
 * written as a list header (tag, element type, count) followed by bare length-prefixed strings.
 * The decoder checks the count before it allocates anything. A null list packs the same as an
 * empty one.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

/**
 * Blacklist response with 2 fields: retcode and the list of blocked user ids (with prefix).
 */
public class CntRspGetblack extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x2010008;

	private int retcode_;
	private ArrayList<String> blackList_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	public ArrayList<String> getBlackList() {
		return blackList_;
	}

	public void setBlackList(ArrayList<String> blackList) {
		this.blackList_ = blackList;
	}

	public int size() {
		// Count byte, an int field (5), and the list header: tag, element type and a 4-byte count,
		// 6 in all.
		int size = 1 + 5 + 6;
		if (blackList_ != null) {
			for (int i = 0; i < blackList_.size(); i++) {
				// Each element has only its 4-byte length and bytes, with no tag of its own.
				size += 4 + stringLen(blackList_.get(i));
			}
		}
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 2);
		packByte((byte) 6);
		packInt(retcode_);
		packByte((byte) 80);
		packByte((byte) 64);
		if (blackList_ == null) {
			// A null list goes out with count 0 and comes back from unpackData as an empty,
			// non-null list.
			packInt(0);
		} else {
			packInt(blackList_.size());
			for (int i = 0; i < blackList_.size(); i++) {
				packString(blackList_.get(i));
			}
		}
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			if (unpackByte() < 2) {
				return 3;
			}
			checkFieldType(6);
			retcode_ = unpackInt();
			checkFieldType(80);
			int len = unpackInt();
			// Checked before the ArrayList is sized, so a corrupt count cannot reserve a huge
			// capacity.
			if (len < 0 || len > MAX_LENGTH) {
				throw new PackException(3, "PACK_LENGTH_ERROR");
			}
			blackList_ = new ArrayList<String>(len);
			for (int i = 0; i < len; i++) {
				blackList_.add(unpackString());
			}
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

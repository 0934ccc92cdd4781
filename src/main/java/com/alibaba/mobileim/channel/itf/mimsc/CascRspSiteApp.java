/*
 * Encodes and decodes a response of one int and one string, in that fixed order. packData and
 * unpackData follow the same count-byte-then-tagged-fields layout as the request beans, and
 * unpackData reports failures as a PackException code instead of throwing.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Site application response with 2 fields: retcode and rspData, the JSON answer of the site
 * application ({code, message, ...}).
 */
public class CascRspSiteApp extends PackData implements ItfPacker {
	private int retcode_;
	private String rspData_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	public String getRspData() {
		return rspData_;
	}

	public void setRspData(String rspData) {
		this.rspData_ = rspData;
	}

	public int size() {
		// Count byte, an int field (tag + 4) and a string field (tag + length), plus rspData's
		// bytes. An empty rspData gives 11, which rounds to 16.
		return roundSize(1 + 5 + 5 + stringLen(rspData_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 2);
		packByte((byte) 6);
		packInt(retcode_);
		packByte((byte) 64);
		packString(rspData_);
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
			// Fields must be read in packData's order, int first; a body with the string first
			// fails here with type error 5.
			checkFieldType(6);
			retcode_ = unpackInt();
			checkFieldType(64);
			rspData_ = unpackString();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

/*
 * Packs and unpacks an offline-message response as a tagged int followed by two tagged strings,
 * sized exactly by size() before writing. rspData_ is kept as raw text; nothing here parses the
 * JSON.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Offline message response with 3 fields: retcode, operations (the operation answered) and
 * rspData (JSON: leftCount, lastTime, retcode and the rsp_data array of messages).
 */
public class ImRspOfflinemsg extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x101001d;

	private int retcode_;
	private String operations_;
	private String rspData_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	public String getOperations() {
		return operations_;
	}

	public void setOperations(String operations) {
		this.operations_ = operations;
	}

	public String getRspData() {
		return rspData_;
	}

	public void setRspData(String rspData) {
		this.rspData_ = rspData;
	}

	public int size() {
		// 1 count byte, 5 for the tagged retcode, 5 for each of the two string headers (tag plus
		// length), then the string bytes; strings of stringLen 10 and 200 give 226 before
		// roundSize.
		return roundSize(1 + 5 + 5 + 5 + stringLen(operations_) + stringLen(rspData_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 3);
		packByte((byte) 6);
		packInt(retcode_);
		packByte((byte) 64);
		packString(operations_);
		packByte((byte) 64);
		packString(rspData_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// A count above 3 is accepted; only the first three fields are read and anything after
			// them is ignored.
			if (unpackByte() < 3) {
				return 3;
			}
			checkFieldType(6);
			retcode_ = unpackInt();
			checkFieldType(64);
			operations_ = unpackString();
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

/*
 * Encodes and decodes a request of two string fields, an operation name and its JSON data, in that
 * order. The layout is the same as the other two-string requests, and unpackData returns 0 or an
 * error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Tribe request, 2 fields in a fixed order: operation (e.g. "sendTribeMsg") and reqData (JSON).
 * The answer is an ImRspTribe.
 */
public class ImReqTribe extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1000101;

	private String operation_;
	private String reqData_;

	public String getOperation() {
		return operation_;
	}

	public void setOperation(String operation) {
		this.operation_ = operation;
	}

	public String getReqData() {
		return reqData_;
	}

	public void setReqData(String reqData) {
		this.reqData_ = reqData;
	}

	public int size() {
		// Count byte, two string fields (tag + length each), plus their UTF-8 bytes. For example,
		// "sendTribeMsg" (12 bytes) and "{}" give 11 + 14 = 25, rounded to 32.
		return roundSize(1 + 5 + 5 + stringLen(operation_) + stringLen(reqData_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 2);
		packByte((byte) 64);
		packString(operation_);
		packByte((byte) 64);
		packString(reqData_);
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
			// Both tags must be string tags, in packData's order; any other tag returns 5.
			checkFieldType(64);
			operation_ = unpackString();
			checkFieldType(64);
			reqData_ = unpackString();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

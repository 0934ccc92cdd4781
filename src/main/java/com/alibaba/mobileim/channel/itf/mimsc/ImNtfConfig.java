/*
 * Binary packet holding a single string field, written and read through the PackData cursor
 * helpers as a count byte, a type byte and the string.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

public class ImNtfConfig extends PackData {

	private String data_;
	public static final int CMD_ID = 16908384;
	public String getData() {
		return data_;
	}

	public void setData(String data_) {
		this.data_ = data_;
	}
	
	
	public int size() {
		// Starts at 6 fixed bytes, adds stringLen(data_) and rounds up to a multiple of 8, so a
		// sum of 19 becomes 24.
		int size=6;
		size+=stringLen(data_);
		if ((size % 8) != 0) {
			size += 8 - (size % 8);
		}
		return size;
	}
	
	private void packBody() {
		setOutCursor(0);
		// field count, then the string field
		packByte((byte) 1);
		packByte((byte) 64);
		packString(data_);
		
	}
	
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packBody();
		return buf;
	}

	// 3: field count error, 5: field type error, 7: unknown error
	private int unpackBody(final byte[] buf) {
		int ret = 0;
		try {
			resetInBuff(buf);
			byte v_f_cn = this.unpackByte();
			if (v_f_cn < 1) {
				ret = 3;
			} else if (this.unpackFieldType().baseType_ != 64) {
				ret = 5;
			} else {
				data_ = this.unpackString();
			}
		} catch (PackException e) {
			e.printStackTrace();
			ret = e.getErrcode();
		} catch (Exception e) {
			e.printStackTrace();
			ret = 7;
		}
		return ret;
	}
	
	public int unpackData(byte[] data) {
		return unpackBody(data);
	}
}

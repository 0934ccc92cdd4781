/*
 * Encodes and decodes a request of three int fields for one page of a list. All fields are
 * fixed-width, so the packed size never changes. unpackData checks the count byte and each tag in
 * order and returns 0 or an error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Request for a page of the blacklist, 3 fields in a fixed order: page (from 1), pageSize and
 * maxCount (the most ids the client takes). The answer is a CntRspGetblack.
 */
public class CntReqGetblack extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x2000008;

	private int page_;
	private int pageSize_;
	private int maxCount_;

	public int getPage() {
		return page_;
	}

	public void setPage(int page) {
		this.page_ = page;
	}

	public int getPageSize() {
		return pageSize_;
	}

	public void setPageSize(int pageSize) {
		this.pageSize_ = pageSize;
	}

	public int getMaxCount() {
		return maxCount_;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount_ = maxCount;
	}

	public int size() {
		// The count byte plus three int fields of tag + 4 bytes each is exactly 16, already a
		// multiple of 8, so nothing is padded.
		return roundSize(1 + 5 * 3);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 3);
		packByte((byte) 6);
		packInt(page_);
		packByte((byte) 6);
		packInt(pageSize_);
		packByte((byte) 6);
		packInt(maxCount_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// The count is read as a signed byte; any count of 3 or more passes, and only the
			// first three fields are read.
			if (unpackByte() < 3) {
				return 3;
			}
			checkFieldType(6);
			page_ = unpackInt();
			checkFieldType(6);
			pageSize_ = unpackInt();
			checkFieldType(6);
			maxCount_ = unpackInt();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

/*
 * Serializes one message item into and out of a PackData owned by the enclosing MessageBody. It
 * has no buffer of its own, so its size() is added to the parent's total without rounding. Byte
 * fields travel as tagged ints and are narrowed back to byte on reading. A read failure is raised
 * as PackException for the parent to turn into a return code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * One item of a MessageBody, packed as a struct inside the body's buffer with 8 fields in a fixed
 * order: subType, data, url, fileSize, playTime, cliExtData, srvExtData, receiverFlag.
 * receiverFlag bit 0 set means the receiver takes the item, bit 1 set marks a session (not group)
 * message; the server sets it on delivery, a new item starts at 1.
 */
public class MsgItem {

	private byte subType_;
	private byte[] data_;
	private String url_;
	private int fileSize_;
	private int playTime_;
	private String cliExtData_;
	private String srvExtData_;
	private byte receiverFlag_ = 1;

	public byte getSubType() {
		return subType_;
	}

	public void setSubType(byte subType) {
		this.subType_ = subType;
	}

	public byte[] getData() {
		return data_;
	}

	public void setData(byte[] data) {
		this.data_ = data;
	}

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		this.url_ = url;
	}

	public int getFileSize() {
		return fileSize_;
	}

	public void setFileSize(int fileSize) {
		this.fileSize_ = fileSize;
	}

	public int getPlayTime() {
		return playTime_;
	}

	public void setPlayTime(int playTime) {
		this.playTime_ = playTime;
	}

	public String getCliExtData() {
		return cliExtData_;
	}

	public void setCliExtData(String cliExtData) {
		this.cliExtData_ = cliExtData;
	}

	public String getSrvExtData() {
		return srvExtData_;
	}

	public void setSrvExtData(String srvExtData) {
		this.srvExtData_ = srvExtData;
	}

	public byte getReceiverFlag() {
		return receiverFlag_;
	}

	public void setReceiverFlag(byte receiverFlag) {
		this.receiverFlag_ = receiverFlag;
	}

	public int size() {
		// count byte, 4 int fields (tag + 4), 4 string/bytes fields (tag + length + bytes)
		int size = 1 + 4 * 5 + 4 * 5;
		// data_ is raw bytes, so its length is added directly rather than through stringLen; a
		// 10-byte data_, a url of stringLen 20 and both ext strings at stringLen 0 give 41 + 10 +
		// 20 = 71.
		size += data_ == null ? 0 : data_.length;
		size += PackData.stringLen(url_);
		size += PackData.stringLen(cliExtData_);
		size += PackData.stringLen(srvExtData_);
		return size;
	}

	public void packData(PackData out) {
		out.packByte((byte) 8);
		out.packByte((byte) 6);
		// subType_ widens to int here; unpackData narrows it back, so only values in byte range
		// survive the round trip.
		out.packInt(subType_);
		out.packByte((byte) 64);
		out.packBytes(data_);
		out.packByte((byte) 64);
		out.packString(url_);
		out.packByte((byte) 6);
		out.packInt(fileSize_);
		out.packByte((byte) 6);
		out.packInt(playTime_);
		out.packByte((byte) 64);
		out.packString(cliExtData_);
		out.packByte((byte) 64);
		out.packString(srvExtData_);
		out.packByte((byte) 6);
		out.packInt(receiverFlag_);
	}

	public void unpackData(PackData in) throws PackException {
		// Fewer than 8 fields fails with code 3; a larger count passes, but only the first 8
		// fields are read.
		if (in.unpackByte() < 8) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		in.checkFieldType(6);
		// The cast keeps the low 8 bits: an int of 300 on the wire becomes 44.
		subType_ = (byte) in.unpackInt();
		in.checkFieldType(64);
		data_ = in.unpackBytes();
		in.checkFieldType(64);
		url_ = in.unpackString();
		in.checkFieldType(6);
		fileSize_ = in.unpackInt();
		in.checkFieldType(6);
		playTime_ = in.unpackInt();
		in.checkFieldType(64);
		cliExtData_ = in.unpackString();
		in.checkFieldType(64);
		srvExtData_ = in.unpackString();
		in.checkFieldType(6);
		receiverFlag_ = (byte) in.unpackInt();
	}
}

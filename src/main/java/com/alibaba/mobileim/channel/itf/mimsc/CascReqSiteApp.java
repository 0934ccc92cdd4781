/*
 * Encodes and decodes a request of three strings for a server site application. They are written
 * and read back as tagged string fields in one fixed order. packData sizes its buffer with size,
 * then writes the count byte and each field. unpackData reads the fields from the start of the
 * given array and returns 0 or a PackException code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Request to a site application of the server, 3 fields in a fixed order: app (the application
 * name), mime (the type of reqData) and reqData (usually JSON {"method": ..., ...}). The answer is
 * a CascRspSiteApp.
 */
public class CascReqSiteApp extends PackData implements ItfPacker {
	public static final int CMD_ID = 0x1000260;

	private String app_;
	private String mime_;
	private String reqData_;

	public String getApp() {
		return app_;
	}

	public void setApp(String app) {
		this.app_ = app;
	}

	public String getMime() {
		return mime_;
	}

	public void setMime(String mime) {
		this.mime_ = mime;
	}

	public String getReqData() {
		return reqData_;
	}

	public void setReqData(String reqData) {
		this.reqData_ = reqData;
	}

	public int size() {
		// One count byte plus 5 bytes per string (tag and length), plus the UTF-8 bytes. With app
		// "a", mime "b" and reqData "{}" that is 1 + 15 + 4 = 20, rounded up to 24, and the last 4
		// bytes stay zero.
		return roundSize(1 + 5 * 3 + stringLen(app_) + stringLen(mime_) + stringLen(reqData_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		// The field count comes first; a reader rejects a body that announces fewer fields than it
		// needs.
		packByte((byte) 3);
		packByte((byte) 64);
		packString(app_);
		packByte((byte) 64);
		packString(mime_);
		packByte((byte) 64);
		packString(reqData_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// A count above 3 is accepted and the extra fields are left unread. Trailing padding
			// is also ignored. A null array fails in PackData with 3.
			if (unpackByte() < 3) {
				return 3;
			}
			checkFieldType(64);
			app_ = unpackString();
			checkFieldType(64);
			mime_ = unpackString();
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

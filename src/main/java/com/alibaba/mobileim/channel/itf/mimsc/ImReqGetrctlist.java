/*
 * Request packet with five fields in fixed order: a long version, an int count, an int flag
 * defaulting to 2, a list of strings, and a string defaulting to "mobile". packData sizes a buffer
 * with size() and then writes each field after its type byte. unpackData reads the fields back in
 * the same order and returns 0 or an error code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;
import java.util.List;

public class ImReqGetrctlist extends PackData {
	public static final int CMD_ID = 16777307;

	private long version_;
	private int count_;
	private int flag_ = 2;
	private List<String> site_;
	private String out_ = "mobile";

	public long getVersion() {
		return version_;
	}

	public void setVersion(long version_) {
		this.version_ = version_;
	}

	public int getCount() {
		return count_;
	}

	public void setCount(int count_) {
		this.count_ = count_;
	}

	public int getFlag() {
		return flag_;
	}

	public void setFlag(int flag_) {
		this.flag_ = flag_;
	}

	public List<String> getSite() {
		return site_;
	}

	public void setSite(List<String> site_) {
		this.site_ = site_;
	}

	public String getOut() {
		return out_;
	}

	public void setOut(String out_) {
		this.out_ = out_;
	}

	public int size() {
		// Adds 4 per list element plus each element's stringLen, then out_, then rounds up to a
		// multiple of 8; for example 31 + 2*4 + 6 + 6 + 10 = 61 becomes 64.
		int size = 31;
		if(site_!=null){
			size+=site_.size()*4;
			for(int i=0;i<site_.size();i++){
				size+=stringLen(site_.get(i));
			}	
		}
		size += stringLen(out_);
		if ((size % 8) != 0) {
			size += 8 - (size % 8);
		}
		return size;
	}

	private void packBody() {
		setOutCursor(0);
		// The first byte is the field count, 5; the order written here must match the order
		// unpackBody reads.
		packByte((byte) 5);
		packByte((byte) 7);
		packLong(version_);

		packByte((byte) 6);
		packInt(count_);

		packByte((byte) 6);
		packInt(flag_);

		packByte((byte) 80);
		packByte((byte) 64);
		if (site_ == null) {
			// A null list is written as count 0, so it unpacks as an empty list, not null.
			packInt(0);
		} else {
			packInt(site_.size());
			for (int i = 0; i < site_.size(); i++) {
				packString(site_.get(i));
			}
		}

		packByte((byte) 64);
		packString(out_);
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
			// Fewer than 5 fields returns 3. A type mismatch returns 5, and fields read before it
			// stay overwritten.
			if (v_f_cn < 5) {
				return 3;
			}
			if (this.unpackFieldType().baseType_ != 7) {
				return 5;
			}
			version_ = this.unpackLong();

			if (this.unpackFieldType().baseType_ != 6) {
				return 5;
			}
			count_ = this.unpackInt();

			if (this.unpackFieldType().baseType_ != 6) {
				return 5;
			}
			flag_ = this.unpackInt();

			if (this.unpackFieldType().baseType_ != 80) {
				return 5;
			}
			int len = unpackInt();
			// Lengths above 10485760 throw error 3, which the catch below returns, so a corrupt
			// count cannot allocate a huge list.
			if (len > 10485760)
				throw new PackException(3, "PACK_LENGTH_ERROR");
			site_ = new ArrayList<String>(len);
			for (int i = 0; i < len; i++) {
				String v = unpackString();
				site_.add(v);
			}

			if (this.unpackFieldType().baseType_ != 64) {
				return 5;
			}
			out_ = this.unpackString();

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

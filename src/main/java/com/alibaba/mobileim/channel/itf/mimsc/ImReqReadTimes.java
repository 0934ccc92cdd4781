/*
 * Request packet with four fields: an int maximum record count (default 20), an int flag, a list
 * of long ids and a long version. size() computes the buffer length, and packBody writes a count
 * byte followed by the fields. unpackBody reads them back in the same order and stops early,
 * returning 0, when the count says fewer fields were sent.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

public class ImReqReadTimes extends PackData implements ItfPacker {


	private int maxRecords_=20;
	private int flag_=0;
	private long version_ = 0;
	private ArrayList<Long> bizIds_;
	public static final int CMD_ID = 16777745;

	public int getMaxRecords() {
		return maxRecords_;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords_ = maxRecords;
	}

	public int getFlag() {
		return flag_;
	}

	public void setFlag(int flag) {
		this.flag_ = flag;
	}

	public ArrayList<Long> getBizIds() {
		return bizIds_;
	}

	public void setBizIds(ArrayList<Long> bizIds) {
		this.bizIds_ = bizIds;
	}
	
	public long getVersion() {
		return version_;
	}

	public void setVersion(long version) {
		this.version_ = version;
	}

	public int size() {
		// Fixed part 26 bytes. Each id counts 8 bytes, as packLong writes it, then the
		// total is rounded up to a multiple of 8.
		int size = 3 + 4 + 7 + 8 + 4;
		
		if (bizIds_!=null) {
			size += bizIds_.size()*8;
		} 

		if ((size % 8) != 0) {
			size += 8 - (size % 8);
		}
		return size;
	}
	
	private void packBody() {
		setOutCursor(0);
		
		// The field count is 4, and the field order must match unpackBody: max records, flag, id
		// list, version.
		packByte((byte)4);
		
		packByte((byte) 6);
		packInt(maxRecords_);
		
		packByte((byte) 6);
		packInt(flag_);
		
		packByte((byte) 80);
		packByte((byte) 6);
		if (bizIds_ == null) {
			// A null list is packed as length 0, so it unpacks as an empty list.
			packInt(0);
		} else {
			packInt(bizIds_.size());
			for (int i = 0; i < bizIds_.size(); i++) {
				packLong(bizIds_.get(i));
			}
		}
	
		packByte((byte) 7);
		packLong(version_);


	}	
	
	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packBody();
		return buf;

	}
	
	// 3: length error, 5: field type error, 7: unknown error; fields missing at the end are left as they are
	private int unpackBody(final byte[] buf) {
		int ret = 0;
		try {
			resetInBuff(buf);
			byte v_f_cn = this.unpackByte(); // 得到field number

			// A count of 0 returns 0 with nothing read; a count of 2 reads max records and flag,
			// then returns 0 before reaching the list.
			if (v_f_cn >= 1) {

				if (this.unpackFieldType().baseType_ != 6) {
					return 5;
				}

				maxRecords_ = unpackInt();

			} else {
				return 0;
			}

			if (v_f_cn >= 2) {

				if (this.unpackFieldType().baseType_ != 6) {
					return 5;
				}

				flag_ = unpackInt();

			} else {
				return 0;
			}

			if (v_f_cn >= 3) {

				if (this.unpackFieldType().baseType_ != 80) {
					return 5;
				}

				int len = unpackInt();
				// Lengths over 10485760 throw error 3, which the catch below returns as the
				// result.
				if (len > 10485760) {
					throw new PackException(3,
							"PACK_LENGTH_ERROR");
				}

				bizIds_ = new ArrayList<Long>(len);

				for (int i = 0; i < len; i++) {

					Long v_bizids_elements = new Long(unpackLong());

					bizIds_.add(v_bizids_elements);
				}

			} else {
				return 0;
			}
			if (v_f_cn >= 4) {

				if (this.unpackFieldType().baseType_ != 7) {
					return 5;
				}

				version_ = unpackLong();

			} else {
				return 0;
			}

		} catch (PackException e) {
			// Pack errors are not printed here; only their code is returned.
			ret = e.getErrcode();
		} catch (Exception e) {
			e.printStackTrace();
			ret = 7;
		}
		return ret;
	}
	
	@Override
	public int unpackData(byte[] data) {
		return unpackBody(data);
	}

	

}

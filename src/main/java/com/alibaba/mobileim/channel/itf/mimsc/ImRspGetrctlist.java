/*
 * Response packet carrying an int return code, a long version and a list of RctMsg entries,
 * written after a field count of 3. Each RctMsg packs and unpacks itself through this object's
 * cursor, so the entries sit one after another inside the same buffer.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

public class ImRspGetrctlist extends PackData implements ItfPacker {
	public static final int CMD_ID = android.R.attr.windowTitleStyle;
	private int retcode_;
	private long version_;
	private ArrayList<RctMsg> rctlist_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public long getVersion() {
		return version_;
	}

	public void setVersion(long version_) {
		this.version_ = version_;
	}

	public ArrayList<RctMsg> getRctlist() {
		return rctlist_;
	}

	public void setRctlist(ArrayList<RctMsg> rctlist_) {
		this.rctlist_ = rctlist_;
	}

	public int size() {
		// 21 fixed bytes plus each entry's own size(), rounded up to a multiple of 8, so 21 + 30 =
		// 51 becomes 56.
		int size=21;
		if(rctlist_!=null){
			for(int i=0;i<rctlist_.size();i++){
				size+=rctlist_.get(i).size();
			}
		}
		if ((size % 8) != 0) {
			size += 8 - (size % 8);
		}
		return size;
	}
	
	private void packBody() {
		setOutCursor(0);
		packByte((byte) 3);
		packByte((byte) 6);
		packInt(retcode_);

		packByte((byte) 7);
		packLong(version_);

		packByte((byte) 80);
		packByte((byte) 9);
		// A null list is written as count 0.
		if (rctlist_ == null) {
			packInt(0);
		} else {
			packInt(rctlist_.size());
			for (int i = 0; i < rctlist_.size(); i++) {
				// Each entry writes into this packet's buffer at the current cursor, so size()
				// must already count its length.
				rctlist_.get(i).packData(this);
			}
		}
	}
	
	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packBody();
		return buf;

	}


	// 3: field count error, 5: field type error, 7: unknown error
	private int unpackBody(final byte[] buf) {
		// ret starts at 3, so a field count below 3 returns 3 without reading further; it becomes
		// 0 only after every entry is read.
		int ret = 3;
		try {
			resetInBuff(buf);
			byte v_f_cn = this.unpackByte();
			if (v_f_cn >= 3) {
				if (this.unpackFieldType().baseType_ != 6) {
					return 5;
				}
				retcode_ = this.unpackInt();

				if (this.unpackFieldType().baseType_ != 7) {
					return 5;
				}
				version_ = this.unpackLong();

				if (this.unpackFieldType().baseType_ != 80) {
					return 5;
				}
				int len = unpackInt();
				// Lengths over 10485760 throw error 3, which the catch returns.
				if (len > 10485760)
					throw new PackException(3,
							"PACK_LENGTH_ERROR");
				rctlist_ = new ArrayList<RctMsg>(len);
				for (int i = 0; i < len; i++) {
					RctMsg msg = new RctMsg();
					// An exception while reading an entry ends the loop; rctlist_ keeps the
					// entries already added, and the error code is returned.
					msg.unpackData(this);
					rctlist_.add(msg);
				}
				ret = 0;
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
	
	@Override
	public int unpackData(byte[] data) {
		return unpackBody(data);
	}
	

}

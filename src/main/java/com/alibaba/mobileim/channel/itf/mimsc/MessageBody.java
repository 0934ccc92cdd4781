/*
 * Wraps a list of MsgItem structs in a single-field buffer. packData counts every item into size()
 * first, because each item writes straight into this packer's buffer. unpackData hands its own
 * cursor to each new MsgItem, so items are read strictly one after another.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

/**
 * Body of an IM message: one field, the list of MsgItem structs.
 */
public class MessageBody extends PackData implements ItfPacker {

	private ArrayList<MsgItem> messageList_;

	public ArrayList<MsgItem> getMessageList() {
		return messageList_;
	}

	public void setMessageList(ArrayList<MsgItem> messageList) {
		this.messageList_ = messageList;
	}

	public int size() {
		// count byte, then the list: tag, element type, element count
		int size = 1 + 6;
		if (messageList_ != null) {
			for (int i = 0; i < messageList_.size(); i++) {
				size += messageList_.get(i).size();
			}
		}
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		setOutCursor(0);
		packByte((byte) 1);
		packByte((byte) 80);
		packByte((byte) 9);
		if (messageList_ == null) {
			packInt(0);
		} else {
			packInt(messageList_.size());
			for (int i = 0; i < messageList_.size(); i++) {
				messageList_.get(i).packData(this);
			}
		}
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			if (unpackByte() < 1) {
				return 3;
			}
			// The list tag is tested directly here rather than through checkFieldType; a mismatch
			// returns the same code 5.
			if (unpackFieldType().baseType_ != 80) {
				return 5;
			}
			int len = unpackInt();
			// Validated before it sizes the ArrayList. A failing MsgItem throws PackException,
			// whose code is returned, and the items decoded before it stay in the list.
			if (len < 0 || len > MAX_LENGTH) {
				throw new PackException(3, "PACK_LENGTH_ERROR");
			}
			messageList_ = new ArrayList<MsgItem>(len);
			for (int i = 0; i < len; i++) {
				MsgItem item = new MsgItem();
				item.unpackData(this);
				messageList_.add(item);
			}
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

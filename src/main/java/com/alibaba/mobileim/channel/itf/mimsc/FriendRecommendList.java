/*
 * Encodes and decodes a body whose only field is a list of item structs. packData writes the list
 * header, then has each item write itself into this object's buffer. unpackData creates items one
 * by one and lets each read itself from this object's read cursor. size adds each item's unrounded
 * size and rounds only the total.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.util.ArrayList;

/**
 * Friend recommendation notice with one field: the list of FriendRecommendItem structs.
 */
public class FriendRecommendList extends PackData implements ItfPacker {

	/**
	 * Starts empty, so size and packData work without calling setItems.
	 */
	private ArrayList<FriendRecommendItem> items_ = new ArrayList<FriendRecommendItem>();

	public ArrayList<FriendRecommendItem> getItems() {
		return items_;
	}

	public void setItems(ArrayList<FriendRecommendItem> items) {
		this.items_ = items;
	}

	public int size() {
		// Count byte plus the list header: tag, element type and count, 6 bytes.
		int size = 1 + 6;
		for (int i = 0; i < items_.size(); i++) {
			size += items_.get(i).size();
		}
		return roundSize(size);
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 1);
		packByte((byte) 80);
		// The element type is struct (9); each element then starts with its own count byte and no
		// per-element tag.
		packByte((byte) 9);
		packInt(items_.size());
		for (int i = 0; i < items_.size(); i++) {
			items_.get(i).packData(this);
		}
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error; on error the items
	// read so far are kept
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			if (unpackByte() < 1) {
				return 3;
			}
			checkFieldType(80);
			int len = unpackInt();
			if (len < 0 || len > MAX_LENGTH) {
				throw new PackException(3, "PACK_LENGTH_ERROR");
			}
			// The old list is replaced before any item is read.
			items_ = new ArrayList<FriendRecommendItem>(len);
			for (int i = 0; i < len; i++) {
				FriendRecommendItem item = new FriendRecommendItem();
				item.unpackData(this);
				items_.add(item);
			}
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

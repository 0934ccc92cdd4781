/*
 * Builds and parses the plugin notice buffer: five tagged ints, one tagged long for itemid_ and
 * two tagged strings, in the order fixed by packData and unpackData. SubscribeMsg also builds
 * these objects without any buffer; it fills only title and content and leaves the numeric fields
 * at 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * Plugin notice (plugin, operation and system messages), 7 fields in a fixed order: pluginid,
 * pluginType, itemid (id of the notice), title, content, notifyTime (seconds) and extraFlag
 * (2 with plugin id 1 marks a ping-back that asks the client to fetch offline messages).
 */
public class NotifyPlugin extends PackData implements ItfPacker {

	private int pluginid_;
	private int pluginType_;
	private long itemid_;
	private String title_;
	private String content_;
	private int notifyTime_;
	private int extraFlag_;

	public int getPluginid() {
		return pluginid_;
	}

	public void setPluginid(int pluginid) {
		this.pluginid_ = pluginid;
	}

	public int getPluginType() {
		return pluginType_;
	}

	public void setPluginType(int pluginType) {
		this.pluginType_ = pluginType;
	}

	public long getItemid() {
		return itemid_;
	}

	public void setItemid(long itemid) {
		this.itemid_ = itemid;
	}

	public String getTitle() {
		return title_;
	}

	public void setTitle(String title) {
		this.title_ = title;
	}

	public String getContent() {
		return content_;
	}

	public void setContent(String content) {
		this.content_ = content;
	}

	public int getNotifyTime() {
		return notifyTime_;
	}

	public void setNotifyTime(int notifyTime) {
		this.notifyTime_ = notifyTime;
	}

	public int getExtraFlag() {
		return extraFlag_;
	}

	public void setExtraFlag(int extraFlag) {
		this.extraFlag_ = extraFlag;
	}

	public int size() {
		// Fixed part 40: count 1, four ints at 5, itemid 9 (tag plus long), two string headers at
		// 5 each; a title of stringLen 12 and content of 100 give 152 before roundSize.
		return roundSize(1 + 5 + 5 + 9 + 5 + 5 + 5 + 5 + stringLen(title_) + stringLen(content_));
	}

	@Override
	public byte[] packData() {
		byte[] buf = new byte[size()];
		resetOutBuff(buf);
		packByte((byte) 7);
		packByte((byte) 6);
		packInt(pluginid_);
		packByte((byte) 6);
		packInt(pluginType_);
		packByte((byte) 7);
		packLong(itemid_);
		packByte((byte) 64);
		packString(title_);
		packByte((byte) 64);
		packString(content_);
		packByte((byte) 6);
		packInt(notifyTime_);
		packByte((byte) 6);
		packInt(extraFlag_);
		return buf;
	}

	// 3: field count or length error, 5: field type error, 7: unknown error
	@Override
	public int unpackData(byte[] data) {
		try {
			resetInBuff(data);
			// Only the first seven fields are read; a larger count is accepted.
			if (unpackByte() < 7) {
				return 3;
			}
			// Fields already assigned keep their values if a later read fails; only the returned
			// code tells the caller.
			checkFieldType(6);
			pluginid_ = unpackInt();
			checkFieldType(6);
			pluginType_ = unpackInt();
			checkFieldType(7);
			// Long tag here; an itemid sent with the int tag fails through checkFieldType and its
			// code is returned.
			itemid_ = unpackLong();
			checkFieldType(64);
			title_ = unpackString();
			checkFieldType(64);
			content_ = unpackString();
			checkFieldType(6);
			notifyTime_ = unpackInt();
			checkFieldType(6);
			extraFlag_ = unpackInt();
		} catch (PackException e) {
			return e.getErrcode();
		} catch (Exception e) {
			return 7;
		}
		return 0;
	}
}

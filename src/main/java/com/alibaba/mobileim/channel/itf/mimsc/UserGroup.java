/*
 * Serializes one contact group inside a parent's PackData as a tagged long, a tagged string and a
 * tagged long. ImRspGetWwGroup packs and reads lists of these, and UserChggroup reuses the layout
 * unchanged.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * A contact group, packed as a struct of 3 fields: groupId, groupName, parentId.
 */
public class UserGroup {

	private long groupId_;
	private String groupName_;
	private long parentId_;

	public long getGroupId() {
		return groupId_;
	}

	public void setGroupId(long groupId) {
		this.groupId_ = groupId;
	}

	public String getGroupName() {
		return groupName_;
	}

	public void setGroupName(String groupName) {
		this.groupName_ = groupName;
	}

	public long getParentId() {
		return parentId_;
	}

	public void setParentId(long parentId) {
		this.parentId_ = parentId;
	}

	public int size() {
		// 24 fixed bytes (count 1, two longs at 9, name header 5) plus the name; a name of
		// stringLen 6 gives 30.
		return 1 + 9 + 5 + 9 + PackData.stringLen(groupName_);
	}

	public void packData(PackData out) {
		out.packByte((byte) 3);
		out.packByte((byte) 7);
		out.packLong(groupId_);
		out.packByte((byte) 64);
		out.packString(groupName_);
		out.packByte((byte) 7);
		out.packLong(parentId_);
	}

	public void unpackData(PackData in) throws PackException {
		// Fewer than 3 fields raises code 3 to the parent.
		if (in.unpackByte() < 3) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		in.checkFieldType(7);
		groupId_ = in.unpackLong();
		in.checkFieldType(64);
		groupName_ = in.unpackString();
		in.checkFieldType(7);
		parentId_ = in.unpackLong();
	}
}

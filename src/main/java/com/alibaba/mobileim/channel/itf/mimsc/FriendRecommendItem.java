/*
 * One list element of two strings, packed into and read from a caller's PackData at its current
 * cursor. It has no buffer of its own, and errors are thrown for the enclosing bean to turn into a
 * code.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * One recommended friend, packed as a struct of 2 fields: friendId, nickName.
 */
public class FriendRecommendItem {

	private String friendId_;
	private String nickName_;

	public String getFriendId() {
		return friendId_;
	}

	public void setFriendId(String friendId) {
		this.friendId_ = friendId;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName) {
		this.nickName_ = nickName;
	}

	public int size() {
		// Count byte and two string fields (tag + length each), plus their bytes: two empty
		// strings give 11. Rounding is left to the container.
		return 1 + 5 + 5 + PackData.stringLen(friendId_) + PackData.stringLen(nickName_);
	}

	public void packData(PackData out) {
		out.packByte((byte) 2);
		out.packByte((byte) 64);
		out.packString(friendId_);
		out.packByte((byte) 64);
		out.packString(nickName_);
	}

	public void unpackData(PackData in) throws PackException {
		// Fewer than 2 fields is reported as code 3, the same as a short body.
		if (in.unpackByte() < 2) {
			throw new PackException(3, "PACK_LENGTH_ERROR");
		}
		in.checkFieldType(64);
		friendId_ = in.unpackString();
		in.checkFieldType(64);
		nickName_ = in.unpackString();
	}
}

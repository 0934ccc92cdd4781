/*
 * Adds a setter for each IProfileCardMsg getter, so the packer can write every field it reads back
 * from JSON.
 */
package com.alibaba.mobileim.channel.message.profilecard;

/**
 * A profile card message that ProfileCardMessagePacker can fill when unpacking.
 */
public interface IProfileCardPackerMessage extends IProfileCardMsg {

	void setProfileCardUserId(String userId);

	void setProfileCardShowName(String showName);

	void setProfileCardAvatarUrl(String avatarUrl);

	void setProfileCardSignature(String signature);

	void setProfileType(int profileType);
}

/*
 * Stores the five profile card fields on a MessageItem built from its message id.
 * ProfileCardMessagePacker fills it through IProfileCardPackerMessage, and readers see it as
 * IProfileCardMsg. The accessors store and return values unchanged.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * A received profile card message (sub type 52), filled by ProfileCardMessagePacker.
 */
public class ProfileMessageItem extends MessageItem implements IProfileCardPackerMessage {

	private String profileCardUserId;
	private String profileCardShowName;
	private String profileCardAvatarUrl;
	private String profileCardSignature;
	/**
	 * Starts at 0, and unpacking also gives 0 when the JSON has no profileType, so a 0 and a
	 * missing value cannot be told apart.
	 */
	private int profileType;

	/**
	 * The card fields start null until the packer or a caller sets them.
	 */
	public ProfileMessageItem(long msgId) {
		super(msgId);
	}

	@Override
	public String getProfileCardUserId() {
		return profileCardUserId;
	}

	@Override
	public void setProfileCardUserId(String userId) {
		this.profileCardUserId = userId;
	}

	@Override
	public String getProfileCardShowName() {
		return profileCardShowName;
	}

	@Override
	public void setProfileCardShowName(String showName) {
		this.profileCardShowName = showName;
	}

	@Override
	public String getProfileCardAvatarUrl() {
		return profileCardAvatarUrl;
	}

	@Override
	public void setProfileCardAvatarUrl(String avatarUrl) {
		this.profileCardAvatarUrl = avatarUrl;
	}

	@Override
	public String getProfileCardSignature() {
		return profileCardSignature;
	}

	@Override
	public void setProfileCardSignature(String signature) {
		this.profileCardSignature = signature;
	}

	@Override
	public int getProfileType() {
		return profileType;
	}

	@Override
	public void setProfileType(int profileType) {
		this.profileType = profileType;
	}
}

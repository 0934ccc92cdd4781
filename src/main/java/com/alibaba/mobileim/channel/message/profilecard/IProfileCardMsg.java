/*
 * A read-only view of a profile card: four text fields, plus the int profileType that decides
 * which name the card shows.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * Profile card message (sub type 52): recommends a user. profileType 1 shows the card's display
 * name, other types the short user id.
 */
public interface IProfileCardMsg extends IMsg {

	String getProfileCardUserId();

	String getProfileCardShowName();

	String getProfileCardAvatarUrl();

	String getProfileCardSignature();

	int getProfileType();
}

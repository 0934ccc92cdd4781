/*
 * Plain holder for the card fields behind IProfileCardPackerMessage: a packer writes them through
 * the setters and views read them through the getters, and nothing here parses, validates or
 * persists them.
 */
package com.alibaba.mobileim.lib.model.message;

import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;

/**
 * A profile card message (sub type 52): recommends a user. Its content is the card JSON, from
 * which ProfileCardMessagePacker fills the card fields.
 */
public class ProfileCardMessage extends Message implements IProfileCardPackerMessage {

    /**
     * All card fields stay null until set, so code reading a card whose content was never packed
     * must cope with null.
     */
    private String profileCardUserId;
    private String profileCardShowName;
    private String profileCardAvatarUrl;
    private String profileCardSignature;
    /**
     * Defaults to 0 until set.
     */
    private int profileType;

    @Override
    public String getProfileCardUserId() {
        return profileCardUserId;
    }

    /**
     * Setters store the value as given; null and empty strings are accepted.
     */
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

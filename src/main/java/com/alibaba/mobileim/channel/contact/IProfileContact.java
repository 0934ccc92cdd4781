/*
 * Read-only access to one user's id, display name and avatar url.
 */
package com.alibaba.mobileim.channel.contact;

/**
 * Profile of one user as the profile service returns it.
 */
public interface IProfileContact {
    /** Full (prefixed) user id. */
    String getLid();

    String getProfileName();

    String getAvatarUrl();
}

/*
 * Wraps one full user id and derives its short form on demand.
 */
package com.alibaba.mobileim.utility;

import com.alibaba.mobileim.channel.util.AccountUtils;

/**
 * The logged-in user an operation runs for.
 */
public class UserContext {

    private final String userId;

    /**
     * @param userId the full (prefixed) user id
     */
    public UserContext(String userId) {
        this.userId = userId;
    }

    /**
     * The user id without its site prefix.
     */
    public String getShortUserId() {
        // Computed again on each call; nothing is cached.
        return AccountUtils.getShortUserID(userId);
    }
}

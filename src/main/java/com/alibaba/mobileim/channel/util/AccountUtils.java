/*
 * Static string rules on user ids, all built on the fixed 8-character prefix: prefix checks, swaps
 * between the taobao and hupan forms, splitting an id into prefix and short id, and comparing two
 * ids as one user. Every method that takes an id accepts null and returns null or false for it
 * instead of throwing.
 */
package com.alibaba.mobileim.channel.util;

/**
 * Rules of user ids. A long (full) id is an 8-letter site prefix followed by the short id, e.g.
 * "cntaobaobob". Taobao and hupan ids are one account space under two prefixes: "cntaobao" +
 * x is the same user as "cnhhupan" + x. A sub-account is "main:sub"; its main account is the part
 * before the colon. Plugin, template and sub-message senders carry their numeric or named id as
 * the short id.
 */
public class AccountUtils {

    public static final int PREFIX_LENGTH = 8;
    private static final String TAOBAO_PREFIX = "cntaobao";
    private static final String HUPAN_PREFIX = "cnhhupan";
    private static final String BOTBOT_PREFIX = "cnbotbot";
    /** Sites of the Ali group: their profiles are served by the IM's own profile service. */
    private static final String[] ALI_GROUP_PREFIXES = {TAOBAO_PREFIX, HUPAN_PREFIX, "cnalichn", "enaliint"};

    public static String getHupanPrefix() {
        return HUPAN_PREFIX;
    }

    /**
     * "cntaobao" + x becomes "cnhhupan" + x; any other id is returned as it is.
     */
    public static String tbIdToHupanId(String userId) {
        if (userId != null && userId.startsWith(TAOBAO_PREFIX)) {
            // substring(8) keeps the short id, so "cntaobaoamy" gives "cnhhupanamy".
            return HUPAN_PREFIX + userId.substring(PREFIX_LENGTH);
        }
        return userId;
    }

    /**
     * "cnhhupan" + x becomes "cntaobao" + x; any other id is returned as it is.
     */
    public static String hupanIdToTbId(String userId) {
        if (userId != null && userId.startsWith(HUPAN_PREFIX)) {
            return TAOBAO_PREFIX + userId.substring(PREFIX_LENGTH);
        }
        return userId;
    }

    /**
     * The id under the hupan prefix: taobao ids are converted, short ids get the prefix.
     */
    public static String addCnhHupanPrefix(String userId) {
        // An id already in hupan form, or null, is returned unchanged, so the prefix is never
        // doubled.
        if (userId == null || userId.startsWith(HUPAN_PREFIX)) {
            return userId;
        }
        if (userId.startsWith(TAOBAO_PREFIX)) {
            return tbIdToHupanId(userId);
        }
        // Any other id is prefixed whole, whatever it starts with: "bob" gives "cnhhupanbob".
        return HUPAN_PREFIX + userId;
    }

    /**
     * The id without its prefix; ids not longer than a prefix are returned as they are.
     */
    public static String getShortUserID(String userId) {
        // The length test is strict, so an id of exactly 8 characters, such as a bare prefix,
        // counts as having no short id and is returned unchanged.
        if (userId != null && userId.length() > PREFIX_LENGTH) {
            return userId.substring(PREFIX_LENGTH);
        }
        return userId;
    }

    /**
     * The 8-letter prefix of a long id, null when the id is not longer than a prefix.
     */
    public static String getPrefixFromUserId(String userId) {
        // Likewise, a bare "cntaobao" has no prefix here and gives null.
        if (userId != null && userId.length() > PREFIX_LENGTH) {
            return userId.substring(0, PREFIX_LENGTH);
        }
        return null;
    }

    /**
     * The main account of a sub-account id ("cntaobaoshop:anna" gives "cntaobaoshop").
     */
    public static String getMainAccouintId(String userId) {
        if (userId == null) {
            return null;
        }
        // Only the first colon splits: "a:b:c" gives "a", and an id without a colon is its own
        // main account.
        int colon = userId.indexOf(':');
        return colon < 0 ? userId : userId.substring(0, colon);
    }

    /**
     * Same user: equal ignoring case once taobao ids are taken as hupan ids.
     */
    public static boolean equalAccount(String userId1, String userId2) {
        if (userId1 == null || userId2 == null) {
            // Reference comparison gives true when both are null and false when only one is.
            return userId1 == userId2;
        }
        // "cntaobaoBob" and "cnhhupanbob" match: the first is rewritten to hupan form, then case
        // is ignored.
        return tbIdToHupanId(userId1).equalsIgnoreCase(tbIdToHupanId(userId2));
    }

    /**
     * Takes a prefix, an app key equal to a prefix, or a long id.
     */
    public static boolean isAliGroupAccount(String prefixOrUserId) {
        if (prefixOrUserId == null) {
            return false;
        }
        // Because the test uses startsWith, a bare prefix and a long id under it match alike; the
        // test is case-sensitive.
        for (String prefix : ALI_GROUP_PREFIXES) {
            if (prefixOrUserId.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCnTaobaoUserId(String userId) {
        return userId != null && userId.startsWith(TAOBAO_PREFIX);
    }

    /** The service operators' accounts. */
    public static boolean isCnBotbotUserId(String userId) {
        return userId != null && userId.startsWith(BOTBOT_PREFIX);
    }

    /** Id of a subscription sub-message: the sender's short id (numeric). */
    public static String getSubMsgID(String senderId) {
        // The three message id helpers all make the same short-id cut, so a sender id of 8
        // characters or fewer comes back whole.
        return getShortUserID(senderId);
    }

    /** Id of an enterprise template message: the sender's short id (numeric). */
    public static String getTemplateMsgID(String senderId) {
        return getShortUserID(senderId);
    }

    /** Id of a system notice plugin: the sender's short id. */
    public static String getPluginMsgID(String senderId) {
        return getShortUserID(senderId);
    }
}

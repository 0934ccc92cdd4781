/*
 * Holds one contact of the logged-in account in memory and maps it to a user-table row.
 * setUserinfo reads, and getContentValues writes, the same fourteen columns, so the two must
 * change together. getShowName picks the name to display, and generateSpell derives from that name
 * the spellings stored in the fullName and shortName columns. The id is kept full in lid and
 * shortened through AccountUtils whenever it is handed out.
 */
package com.alibaba.mobileim.lib.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.gingko.presenter.contact.IWxContact;

/**
 * A contact of the logged-in account: one row of the user table (see ContactTables.UserTable).
 * The lid is the full (prefixed) user id. Type 1 is a friend, type 5 a blacklisted contact.
 */
public class Contact implements IWxContact {

    private static final int TYPE_BLOCKED = 5;

    private String lid;
    private String userName;
    private String userProfileName;
    private String iconUrl;
    private String nameSpell;
    private String shortPinyins;
    private int type;
    private int idTag;
    private String rawExtraValue;
    private String shopName;
    private long groupId;
    private long lastUpdateProfile;
    /**
     * Default value, kept until a row or setMsgRecFlag replaces it; it is written to the
     * receiveFlag column.
     */
    private int msgRecFlag = 2;
    private String appKey;

    /**
     * Only lid is set here, so until names are set getShowName falls back to the short form of
     * this id.
     */
    public Contact(String lid) {
        this.lid = lid;
    }

    public String getLid() {
        return lid;
    }

    /**
     * Stores the argument as the full lid exactly as given, while getUserId hands back the
     * shortened form.
     */
    public void setUserId(String lid) {
        this.lid = lid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserProfileName(String userProfileName) {
        this.userProfileName = userProfileName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getRawExtraValue() {
        return rawExtraValue;
    }

    public void setRawExtraValue(String rawExtraValue) {
        this.rawExtraValue = rawExtraValue;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIdTag() {
        return idTag;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setLastUpdateProfile(long lastUpdateProfile) {
        this.lastUpdateProfile = lastUpdateProfile;
    }

    public void setMsgRecFlag(int msgRecFlag) {
        this.msgRecFlag = msgRecFlag;
    }

    public String getNameSpell() {
        return nameSpell;
    }

    public String getShortPinyins() {
        return shortPinyins;
    }

    /**
     * Builds the spellings of the show name used for sorting and search: the full spelling
     * (Chinese characters in pinyin, everything lowercased) and the first letter of each character.
     */
    public void generateSpell() {
        // Nothing recomputes the spellings automatically. After the profile name or nick changes
        // this must be called again, or getContentValues stores spellings of the old name.
        String name = getShowName();
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                // Each character is spelled on its own and lowercased. Example: "Li" gives full
                // "li" and initials "li", because a Latin character is its own one-letter
                // spelling. A Han character transliterated to a multi-letter syllable adds every
                // letter to full but only its first letter to initials.
                String spell = spellOf(name.substring(i, i + 1)).toLowerCase();
                full.append(spell);
                // The guard skips a character whose spelling came out empty after trimming, which
                // would otherwise make charAt(0) throw.
                if (spell.length() > 0) {
                    initials.append(spell.charAt(0));
                }
            }
        }
        nameSpell = full.toString();
        shortPinyins = initials.toString();
    }

    private static String spellOf(String ch) {
        // android.icu.text.Transliterator is available only from API 29 (Q). Below that, and for
        // any character outside the range checked here, the character is returned unchanged, so
        // full and initials keep it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ch.charAt(0) >= '\u4e00' && ch.charAt(0) <= '\u9fa5') {
            // The trim removes spaces around the transliterated syllable, so the joined spelling
            // has no gaps.
            return android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(ch).trim();
        }
        return ch;
    }

    /**
     * Fills the contact from a user table row.
     *
     * @param accountId id of the account the table belongs to
     */
    public void setUserinfo(String accountId, Cursor cursor) {
        // Every column read here must be in the cursor's projection; getColumnIndex gives -1 for a
        // missing one, and the getter then fails.
        lid = cursor.getString(cursor.getColumnIndex("userId"));
        userName = cursor.getString(cursor.getColumnIndex("nickName"));
        userProfileName = cursor.getString(cursor.getColumnIndex("pcwwProfileName"));
        iconUrl = cursor.getString(cursor.getColumnIndex("headPath"));
        nameSpell = cursor.getString(cursor.getColumnIndex("fullName"));
        shortPinyins = cursor.getString(cursor.getColumnIndex("shortName"));
        // Drives isBlocked(): 5 means blocked.
        type = cursor.getInt(cursor.getColumnIndex("type"));
        idTag = cursor.getInt(cursor.getColumnIndex("userIdentity"));
        rawExtraValue = cursor.getString(cursor.getColumnIndex("ext"));
        shopName = cursor.getString(cursor.getColumnIndex("shopName"));
        groupId = cursor.getLong(cursor.getColumnIndex("groupId"));
        lastUpdateProfile = cursor.getLong(cursor.getColumnIndex("lastUpdateProfile"));
        msgRecFlag = cursor.getInt(cursor.getColumnIndex("receiveFlag"));
        appKey = cursor.getString(cursor.getColumnIndex("appkey"));
    }

    /**
     * The user table row of this contact; setUserinfo reads the same columns back.
     */
    public ContentValues getContentValues() {
        // ContentValues keeps a null string field as an explicit null, so a missing nick or shop
        // name clears the stored column.
        ContentValues values = new ContentValues();
        values.put("userId", lid);
        values.put("nickName", userName);
        values.put("pcwwProfileName", userProfileName);
        values.put("headPath", iconUrl);
        values.put("fullName", nameSpell);
        values.put("shortName", shortPinyins);
        values.put("type", type);
        values.put("userIdentity", idTag);
        values.put("ext", rawExtraValue);
        values.put("shopName", shopName);
        values.put("groupId", groupId);
        values.put("lastUpdateProfile", lastUpdateProfile);
        values.put("receiveFlag", msgRecFlag);
        values.put("appkey", appKey);
        return values;
    }

    /**
     * The profile nick, else the contact name, else the short user id.
     */
    @Override
    public String getShowName() {
        // TextUtils.isEmpty treats null and "" alike, so an empty profile name falls through to
        // the nick, and an empty nick falls through to the short id.
        if (!TextUtils.isEmpty(userProfileName)) {
            return userProfileName;
        }
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        return AccountUtils.getShortUserID(lid);
    }

    @Override
    public String getUserId() {
        // lid holds the full prefixed id, and callers of getUserId get it without the prefix.
        return AccountUtils.getShortUserID(lid);
    }

    @Override
    public String getAvatarPath() {
        return iconUrl;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public boolean isBlocked() {
        // Only type 5 counts; every other type, friend (1) included, is not blocked.
        return type == TYPE_BLOCKED;
    }

    /**
     * A contact with a shop is a seller.
     */
    @Override
    public boolean isSeller() {
        // shopName has no setter, so only a row read through setUserinfo can make a contact a
        // seller.
        return !TextUtils.isEmpty(shopName);
    }
}

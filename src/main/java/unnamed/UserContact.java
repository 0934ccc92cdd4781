/*
 * ContactInfo implementation whose identity is its user id and app key: equals and hashCode use
 * only those two fields. The show name and prefix can be changed without affecting equality, and
 * the avatar path is always null. Instances are built from an Identity holder, which
 * ContactFactory fills with a lowercased user id.
 */
package unnamed;

public class UserContact implements ContactInfo {

    private String mUserId;
    private String mShowName;
    private String prefix;
    private String mAppKey;

    public UserContact(final Identity id) {
        mUserId = id.mUserId;
        mAppKey = id.mAppKey;
    }

    @Override
    public String getAvatarPath() {
        return null;
    }

    @Override
    public String getShowName() {
        return mShowName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    public void setShowName(final String name) {
        mShowName = name;
    }

    @Override
    public String getAppKey() {
        return mAppKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Comparing getClass means a subclass instance never equals a plain UserContact.
        if (o == null || getClass() != o.getClass())
            return false;

        final UserContact contact = (UserContact) o;

        // Null-safe comparisons: two null user ids or two null app keys count as equal.
        if (mUserId != null ? !mUserId.equals(contact.mUserId) : contact.mUserId != null)
            return false;
        if (mAppKey != null ? !mAppKey.equals(contact.mAppKey) : contact.mAppKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {

        // Combines the same two fields that equals compares, with multiplier 31 and 0 for null, so
        // equal contacts get equal hashes.
        int result = mUserId != null ? mUserId.hashCode() : 0;
        result = 31 * result + (mAppKey != null ? mAppKey.hashCode() : 0);

        return result;
    }

    /**
     * Carries the user id and app key into the UserContact constructor, which reads its private
     * fields directly.
     */
    public static class Identity {
        private String mUserId;
        private String mAppKey;

        public Identity(final String userId, final String appKey) {
            mUserId = userId;
            mAppKey = appKey;
        }
    }
}

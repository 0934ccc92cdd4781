/*
 * Creates UserContact instances from a user id and an app key.
 */
package unnamed;

import android.text.TextUtils;

public class ContactFactory {
    public static ContactInfo createContact(final String userId, final String appKey) {
        // Lowercases the user id, so ids that differ only in case give equal contacts; a null or
        // empty id is kept as it is.
        final String newUserId = !TextUtils.isEmpty(userId) ? userId.toLowerCase() : userId;
        return new UserContact(new UserContact.Identity(newUserId, appKey));
    }
}

/*
 * ConversationService subclass that keeps a contact provider, a legacy provider and a profile
 * resolver and exposes each through a getter.
 */
package unnamed;

public abstract class ProfileService extends ConversationService {
    private ContactProvider contactProvider;
    private LegacyContactProvider legacyProvider;
    private ProfileResolver profileResolver;

    public ContactProvider getContactProvider() {
        return contactProvider;
    }

    public ProfileResolver getProfileResolver() {
        return profileResolver;
    }

    public LegacyContactProvider getLegacyProvider() {
        return legacyProvider;
    }
}

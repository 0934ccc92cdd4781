/*
 * Deprecated contact lookup that takes an app key as well as the user id.
 */
package unnamed;

@Deprecated
public interface LegacyContactProvider {

    public ContactInfo findLegacyContact(final String userId, final String appKey);
}

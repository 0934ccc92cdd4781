/*
 * Finds a contact from the user id alone, with no app key.
 */
package unnamed;

public interface ContactProvider {
    ContactInfo findContact(final String userId);
}

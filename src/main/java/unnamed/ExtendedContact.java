/*
 * Subtype of ContactInfo that adds no methods; ConversationService.getContactList returns it.
 */
package unnamed;

public interface ExtendedContact extends ContactInfo {
}

/*
 * Abstract source of the Conversation that belongs to a given contact.
 */
package unnamed;

public abstract class ConversationFactory {

    public abstract Conversation getConversation(final ContactInfo contactInfo);
}

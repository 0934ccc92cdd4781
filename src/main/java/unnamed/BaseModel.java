/*
 * Empty abstract base class that ContactHolder and ConversationBase extend.
 */
package unnamed;

public abstract class BaseModel {
}

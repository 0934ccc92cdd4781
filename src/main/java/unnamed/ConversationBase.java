/*
 * Empty abstract model class that adds nothing to BaseModel.
 */
package unnamed;

public abstract class ConversationBase extends BaseModel {

}

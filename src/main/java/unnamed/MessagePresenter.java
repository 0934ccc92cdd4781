package unnamed;

/**
 * Presenter of the chat message list (ChatMessageLoader).
 */
public interface MessagePresenter extends Presenter {
}

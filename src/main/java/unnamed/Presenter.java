package unnamed;

/**
 * The logic side of a screen in the host's MVP classes; screens hand theirs out through
 * getPresenter().
 */
public interface Presenter {
}

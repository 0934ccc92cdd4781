/*
 * One FeedbackHelper, created at class load, is shared by every caller.
 */
package unnamed;

/**
 * Hands out the feedback helper shared by all conversations.
 */
public class FeedbackManager {
    private static final FeedbackHelper helper = new FeedbackHelper();

    public static FeedbackHelper getHelper() {
        return helper;
    }
}

/*
 * Abstract ConversationExtra that carries content text and a long time value.
 */
package unnamed;

public abstract class TimedContent implements ConversationExtra {


    public abstract String getContent();

    public abstract void setContent(final String content);

    public abstract void setTime(final long time);

    public abstract long getTime();
}

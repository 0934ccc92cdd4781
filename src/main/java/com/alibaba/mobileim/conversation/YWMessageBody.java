/*
 * Base body: holds a content string and an optional summary, the two texts a message shows.
 * Subclasses add typed fields or override getContent.
 */
package com.alibaba.mobileim.conversation;

import java.io.Serializable;

/**
 * What a message carries. A plain body keeps its own content and summary; the bodies a
 * message hands out for its own content (text, image, audio) read and write the message itself.
 */
public class YWMessageBody implements Serializable {

    private String content;

    private String summary;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Text shown for the message in the conversation list; the content when no summary was set.
     */
    public String getSummary() {
        // The fallback calls getContent(), so a subclass that overrides it also changes the
        // summary: with no summary set, a body whose getContent returns a url shows that url.
        return summary != null ? summary : getContent();
    }

    /**
     * Whether the body bundles several forwarded messages into one; none of the bodies here does.
     */
    public boolean isMergedForwardMsg() {
        return false;
    }
}

/*
 * Holds a draft's text and save time as plain mutable fields. compareTo ranks by time alone, so
 * two drafts saved at the same moment compare as 0 whatever their text.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import unnamed.TimedContent;

/**
 * Unsent text of a conversation and when it was saved. Drafts order by their time; any draft
 * orders after a missing (null) one.
 */
public class ConversationDraft extends TimedContent implements Comparable<ConversationDraft> {

    private String content;

    private long time;

    public ConversationDraft(String content, long time) {
        this.content = content;
        this.time = time;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(ConversationDraft other) {
        if (other == null) {
            return 1;
        }
        // Explicit comparisons are used instead of subtraction, so a huge time difference cannot
        // overflow. For example, time 5 against 9 gives -1, and 9 against 5 gives 1.
        return time < other.time ? -1 : (time == other.time ? 0 : 1);
    }
}

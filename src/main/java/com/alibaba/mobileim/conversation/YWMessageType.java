/*
 * Groups the three state enums. Since their ordinals are stored, new constants go at the end and
 * existing ones must not be reordered.
 */
package com.alibaba.mobileim.conversation;

/**
 * Message state enums. Message stores them in the message table as their ordinals (hasSend,
 * hasDownLoad, hasRead columns).
 */
public class YWMessageType {

    public enum SendState {
        init, sending, sended, received, readed, failed
    }

    public enum DownloadState {
        init, success, fail
    }

    public enum ReadState {
        unread, read
    }
}

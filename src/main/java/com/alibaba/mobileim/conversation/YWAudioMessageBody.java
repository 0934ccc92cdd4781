/*
 * Abstract voice body: the playing length, recognized text, download state and played flag are all
 * read and written through methods a subclass implements.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of a voice message; the content is the audio url or local path.
 */
public abstract class YWAudioMessageBody extends YWMessageBody {

    /** Length in seconds. */
    public abstract int getPlayTime();

    /** Text recognized from the audio. */
    public abstract String getAudioText();

    public abstract void setAudioText(String audioText);

    /**
     * Takes the DownloadState enum, whose ordinal is what the message table stores.
     */
    public abstract void setHasDownload(YWMessageType.DownloadState state);

    /** Whether the voice was played. */
    public abstract YWMessageType.ReadState getHasRead();
}

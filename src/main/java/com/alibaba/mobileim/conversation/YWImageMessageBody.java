/*
 * Abstract image body: subclasses give the image location for a chosen resolution and the image's
 * pixel size.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

/**
 * Body of an image message: the original image and its thumbnail.
 */
public abstract class YWImageMessageBody extends YWMessageBody {

    /** Url (or local path) of the image in the given resolution. */
    public abstract String getContent(YWEnum.ShowImageResolutionType type);

    public abstract int getWidth();

    public abstract int getHeight();
}

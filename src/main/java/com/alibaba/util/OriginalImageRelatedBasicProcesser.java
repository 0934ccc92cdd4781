/*
 * Moves an image's size and its chosen resolution between a message and its JSON client data. The
 * sending side writes them, and the receiving side reads them back into a MessageItem, falling
 * back to width and height parameters in the image url. It also copies the resolution between
 * converted messages and builds thumbnail urls for a requested size. All methods are static and
 * hold no state.
 */
package com.alibaba.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler.ISendImageMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Original-picture data of image messages (sub types 1 and 4). A message's client data carries
 * the original image's size (imageWidth, imageHeight) and the resolution the sender picked
 * (imageResolution, a SendImageResolutionType name), so the receiver can size and load it.
 */
public class OriginalImageRelatedBasicProcesser {

    public static final String EXT_IMAGE_WIDTH = "imageWidth";
    public static final String EXT_IMAGE_HEIGHT = "imageHeight";
    public static final String EXT_IMAGE_RESOLUTION = "imageResolution";

    private static boolean isImage(int subType) {
        // Only sub types 1 and 4 count as images here; any other message gets no image keys.
        return subType == 1 || subType == 4;
    }

    /** Writes the original size and resolution of an image message into its client data. */
    public static void generateExtDataToTagOriginalPicMessage(IMsg msg, JSONObject jsonObject) throws JSONException {
        if (!isImage(msg.getSubType())) {
            return;
        }
        if (msg instanceof IImageMsg) {
            IImageMsg image = (IImageMsg) msg;
            // A size is written only when both sides are positive, so a reader never finds one
            // side without the other.
            if (image.getWidth() > 0 && image.getHeight() > 0) {
                jsonObject.put(EXT_IMAGE_WIDTH, image.getWidth());
                jsonObject.put(EXT_IMAGE_HEIGHT, image.getHeight());
            }
        }
        if (msg instanceof ISendImageMsg && ((ISendImageMsg) msg).getSendImageResolutionType() != null) {
            // The enum constant's name is stored, and the reader turns it back into the constant
            // with valueOf.
            jsonObject.put(EXT_IMAGE_RESOLUTION, ((ISendImageMsg) msg).getSendImageResolutionType().name());
        }
    }

    /**
     * Reads what generateExtDataToTagOriginalPicMessage wrote back into the received item. Returns
     * true when something was read, else isModifiedMessage.
     */
    public static boolean isReworkedOriginalPicMessageByExtData(MessageItem msgItem, boolean isModifiedMessage,
            JSONObject cliExtDataJsonObject) {
        // Both keys must be present. optInt yields 0 when a value is not a number.
        if (cliExtDataJsonObject.has(EXT_IMAGE_WIDTH) && cliExtDataJsonObject.has(EXT_IMAGE_HEIGHT)) {
            msgItem.setWidth(cliExtDataJsonObject.optInt(EXT_IMAGE_WIDTH));
            msgItem.setHeight(cliExtDataJsonObject.optInt(EXT_IMAGE_HEIGHT));
            isModifiedMessage = true;
        }
        if (cliExtDataJsonObject.has(EXT_IMAGE_RESOLUTION)) {
            try {
                // valueOf throws IllegalArgumentException on a name that is not a constant, so the
                // flag is left unchanged.
                msgItem.setSendImageResolutionType(
                        YWEnum.SendImageResolutionType.valueOf(cliExtDataJsonObject.optString(EXT_IMAGE_RESOLUTION)));
                isModifiedMessage = true;
            } catch (IllegalArgumentException e) {
                // a resolution this client does not know: keep the default
            }
        }
        // When nothing is read, the incoming flag is passed through, so several readers can be
        // chained on one item.
        return isModifiedMessage;
    }

    /**
     * Completes a received image item from its url: without a preview url the image itself is the
     * preview, and "width"/"height" query parameters give its size when the size is unknown (or
     * always, with overwrite).
     */
    public static void reworkImageMessageItem(MessageItem msgItem, String content, boolean overwrite) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // The preview is set before the size check, so even an item whose size is already known
        // gets one.
        if (TextUtils.isEmpty(msgItem.getImagePreUrl())) {
            msgItem.setPreviewUrl(content);
        }
        // With a size of 200×100 and overwrite false, the method returns here and the size is
        // kept. With overwrite true, the url parameters replace it when both are present.
        if (!overwrite && msgItem.getWidth() > 0 && msgItem.getHeight() > 0) {
            return;
        }
        try {
            Uri uri = Uri.parse(content);
            String width = uri.getQueryParameter("width");
            String height = uri.getQueryParameter("height");
            // Both parameters are needed: "...?width=640&height=480" sets 640×480. A value such as
            // "abc" throws NumberFormatException, which is caught below.
            if (width != null && height != null) {
                msgItem.setWidth(Integer.parseInt(width));
                msgItem.setHeight(Integer.parseInt(height));
            }
        } catch (RuntimeException e) {
            // not a hierarchical url or not numbers: the size stays unknown
        }
    }

    /** Gives the converted message the resolution the sender picked, when known. */
    public static void reworkImageMessageBySendImageResolutionType(ISendImageMsg srcMsg, ISendImageMsg destMsg) {
        // A null resolution on the source leaves the destination's value alone.
        if (srcMsg.getSendImageResolutionType() != null) {
            destMsg.setSendImageResolutionType(srcMsg.getSendImageResolutionType());
        }
    }

    /** The url with thumb_width and thumb_height parameters asking the server for that size. */
    public static String generateNewSizeThumnailImageUrl(String url, int width, int height) {
        // A null or empty url is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // ("a.jpg", 100, 80) gives "a.jpg?thumb_width=100&thumb_height=80", "a.jpg?x=1" gets "&",
        // and "a.jpg?" gets no extra separator. Existing thumb parameters are never removed, so a
        // second call appends a second pair.
        String sep = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + sep + "thumb_width=" + width + "&thumb_height=" + height;
    }
}

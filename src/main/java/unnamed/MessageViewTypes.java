/*
 * Turns a message into an integer view-type key for the chat list. Each key is the hash of a side
 * prefix, "right" for the author and "left" otherwise, followed by a type name. ViewTypeRegistry
 * registers its holders with the same naming, so its keys match the ones computed here.
 */
package unnamed;

import com.alibaba.mobileim.conversation.YWImageMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.milavan.wireless.wangxin.message.viewholder.WidthHeightRatio;

public class MessageViewTypes {
    
    /**
     * Template type names pair a subtype with a template id; formatTypeKey(65, 20014) gives
     * "65_20014". The LEFT names use subtype 65 and the RIGHT names use 211.
     */
    public static final String LEFT_TYPE_20014 = formatTypeKey(65, 20014);
    public static final String RIGHT_TYPE_20014 = formatTypeKey(211, 20014);
    
    public static final String LEFT_HTML_TEMPLATE = formatTypeKey(65, 20002);
    public static final String RIGHT_HTML_TEMPLATE = formatTypeKey(211, 20002);
    public static final String LEFT_AUTO_REPLY = formatTypeKey(65, 20013);
    public static final String RIGHT_AUTO_REPLY = formatTypeKey(211, 20013);
    public static final String LEFT_HORIZONTAL_TEMPLATE = formatTypeKey(65, 20010);
    public static final String RIGHT_HORIZONTAL_TEMPLATE = formatTypeKey(211, 20010);
    public static final String LEFT_VERTICAL_TEMPLATE = formatTypeKey(65, 20011);
    public static final String RIGHT_VERTICAL_TEMPLATE = formatTypeKey(211, 20011);
    public static final String LEFT_MULTI_TEMPLATE = formatTypeKey(65, 20012);
    public static final String RIGHT_MULTI_TEMPLATE = formatTypeKey(211, 20012);


    /**
     * Picks the type name by subtype. Subtype 0 with a matched item link becomes PRODUCT_TYPE, 1
     * becomes "1" plus the nearest ratio name, and 65 or 211 template messages become
     * subtype_tmpid. Everything else falls back to the numeric subtype; a sent subtype 2 gives
     * "right2".hashCode().
     */
    public static int getViewType(boolean isAuthor, YWMessage msg) {

        int subType = msg.getSubType();

        if (subType == 0) {
            String content = msg.getContent();
            if (TaobaoItemUrlMatcher.getInstance().matches(content)) {
                return makeKey(isAuthor, "PRODUCT_TYPE");
            }
        } else if (1 == subType) {
            YWImageMessageBody imageMessage = (YWImageMessageBody) msg.getMessageBody();
            // The width is cast to float before dividing so the ratio is not truncated: 300 by 400
            // gives 0.75, not 0.
            String ratio = "1" + WidthHeightRatio.nearest((float) imageMessage.getWidth() / imageMessage.getHeight()).name();
            return makeKey(isAuthor, ratio);
        } else if (65 == subType || 211 == subType) {
            if (msg instanceof TemplateMessage) {
                return makeKey(isAuthor, formatTypeKey(subType, ((TemplateMessage) msg).getTmpid()));
            }
        }

        return getViewTypeForSubType(isAuthor, subType);
    }


    public static int makeKey(boolean isAuthor, String subType) {
        StringBuilder builder = new StringBuilder();
            builder.append(isAuthor ? "right" : "left");
            builder.append(subType);
            // Only the hash is kept, so keys are compared as ints and the name cannot be recovered
            // from a key.
            return builder.toString().hashCode();
    }

    public static int getViewTypeForSubType(boolean isAuthor, int subType) {
        return makeKey(isAuthor,"" + subType);
    }

    public static String formatTypeKey(int subtype, int tmpid) {
        return subtype + "_" + tmpid;
    }
}

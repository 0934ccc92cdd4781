/*
 * Groups the display and image-size enums that message code exchanges with the server. Only
 * MessageShowType carries a numeric code, and valueOf(int) turns a received code back into a
 * constant. The two resolution enums have no codes; they only name a choice. Both resolution enums
 * declare ORIGINAL_IMAGE, which is why code refers to these constants through their enum type.
 */
package com.alibaba.mobileim.channel;

public class YWEnum {

    /**
     * How a message is shown. The code travels as "showType" (0/1) in message urls and ext data,
     * and as "show_type" in a template message's ext info.
     */
    public enum MessageShowType {
        DEFAULT(0),
        /** picture or expression drawn without the bubble */
        WITHOUT_BUBBLE(1),
        DIALOG(2),
        CHATTOP(3),
        UNDERINPUT(4),
        UPONINPUT(5);

        /**
         * The wire code is read from this field, not from ordinal(), so reordering the constants
         * does not change the codes.
         */
        private final int value;

        MessageShowType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** DEFAULT for an unknown code. */
        public static MessageShowType valueOf(int value) {
            // A linear scan over the six constants: valueOf(3) gives CHATTOP, and valueOf(9) gives
            // DEFAULT.
            for (MessageShowType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }

    /** Size an image is sent in: compressed, or as the original file. */
    public enum SendImageResolutionType {
        BIG_IMAGE,
        ORIGINAL_IMAGE
    }

    /** Which of an image message's urls is shown. */
    public enum ShowImageResolutionType {
        THUMNAIL_IMAGE,
        ORIGINAL_IMAGE
    }
}

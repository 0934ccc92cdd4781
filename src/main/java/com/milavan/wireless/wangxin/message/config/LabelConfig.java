/*
 * Serializable label description: display texts, a string parameter map and button actions, with
 * string constants for the action and label type values.
 */
package com.milavan.wireless.wangxin.message.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelConfig implements Serializable {

    public static final String TYPE_ACTION_POST_ORDER = "postOrder";
    public static final String TYPE_ACTION_APPLY_REFUND = "applyRefund";
    // refund-----申请退款
    public static final String TYPE_LABEL_REFUND = "refund";
    //exchange------换货
    public static final String TYPE_LABEL_EXCHANGE = "exchange";

    public String title;
    public String content;
    public String labelId;
    public String labelName;
    public String note;
    public String statistic;
    /**
     * Starts as an empty map, so it is non-null after construction; actions has no default and
     * stays null until set.
     */
    public Map<String, String> param = new HashMap<String, String>();

    //标签对应的按钮
    public List<Action> actions;

    /**
     * Non-static inner class, so each Action keeps a reference to its enclosing LabelConfig.
     */
    public class Action implements Serializable {
        public String actionId;
        public String button;
        public String url;
        public String statistic;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

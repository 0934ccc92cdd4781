/*
 * Parses the items array once in the constructor and keeps the resulting list for the view.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Template 20013: an automatic reply, a list of text lines of which some carry actions.
 * JSON: {"items": [item, ..]}.
 */
public class CloudAutoReplyTemplateMsg extends BaseTemplateMsg {

    private ArrayList<SubItem> items = new ArrayList<SubItem>();

    public CloudAutoReplyTemplateMsg(JSONObject json) {
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and fromJson then
                // returns null, so the list may hold null entries.
                items.add(SubItem.fromJson(array.optJSONObject(i)));
            }
        }
    }

    /**
     * The list itself is returned, so a caller's changes show here too.
     */
    public ArrayList<SubItem> getItems() {
        return items;
    }
}

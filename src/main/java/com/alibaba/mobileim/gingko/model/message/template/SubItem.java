/*
 * Parses one template element from JSON into fields that are only read afterwards; fromJsonArray
 * repeats the parse over an array.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One element of a template: a text, image or button, with its style and click actions.
 * JSON: {"label", "url", "type", "color", "attr", "action": [..] (or a single string)}.
 */
public class SubItem implements Serializable {

    private String label;
    private String[] action;
    private String url;
    private int type;
    private String color;
    private String attr;

    /**
     * Null when json is null.
     */
    public static SubItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        SubItem item = new SubItem();
        // Absent strings give null rather than an empty string.
        item.label = json.optString("label", null);
        item.url = json.optString("url", null);
        // An absent or non-numeric type gives 0, which is none of the listed button styles.
        item.type = json.optInt("type");
        item.color = json.optString("color", null);
        item.attr = json.optString("attr", null);
        // The array form gives one entry per element, with numbers turned into text.
        JSONArray actions = json.optJSONArray("action");
        if (actions != null) {
            item.action = new String[actions.length()];
            for (int i = 0; i < actions.length(); i++) {
                item.action[i] = actions.optString(i);
            }
        } else if (json.has("action")) {
            item.action = new String[]{json.optString("action")};
        }
        return item;
    }

    /**
     * Items of a JSON array; null when the array is null.
     */
    static SubItem[] fromJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        SubItem[] items = new SubItem[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects become null slots, keeping the array as long as the
            // input.
            items[i] = fromJson(array.optJSONObject(i));
        }
        return items;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The internal array is returned, not a copy.
     */
    public String[] getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Button style: 1 grey, 2 blue, 3 no background.
     */
    public int getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    /**
     * Text attributes; "S" means struck through.
     */
    public String getAttr() {
        return attr;
    }
}

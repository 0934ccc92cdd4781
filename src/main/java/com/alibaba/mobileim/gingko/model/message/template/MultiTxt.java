/*
 * Parses a title and a description, each a SubItem, from one JSON object.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A title with a description under it. JSON: {"title": item, "description": item}.
 */
public class MultiTxt implements Serializable {

    private SubItem title;
    private SubItem description;

    /**
     * Null when json is null.
     */
    public static MultiTxt fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        MultiTxt txt = new MultiTxt();
        // An absent or non-object key leaves that part null, so a MultiTxt may have neither part.
        txt.title = SubItem.fromJson(json.optJSONObject("title"));
        txt.description = SubItem.fromJson(json.optJSONObject("description"));
        return txt;
    }

    public SubItem getTitle() {
        return title;
    }

    public SubItem getDescription() {
        return description;
    }
}

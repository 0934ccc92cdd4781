/*
 * Builds a header card and an array of row cards from json in the constructor, using VImageTextMsg
 * and HImageTextMsg for the parsing.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template 20012: a vertical card on top, then one row per info entry.
 * JSON: {"header": vertical card, "info": [horizontal card, ..]}.
 */
public class MultiTextImageMsg extends BaseTemplateMsg {

    private VImageTextMsg header;
    private HImageTextMsg[] info;

    public MultiTextImageMsg(JSONObject json) {
        JSONObject headerJson = json.optJSONObject("header");
        // Without a "header" object the header stays null.
        if (headerJson != null) {
            header = new VImageTextMsg(headerJson);
        }
        JSONArray infoJson = json.optJSONArray("info");
        // info is never null: a missing array gives an empty one.
        int count = infoJson == null ? 0 : infoJson.length();
        info = new HImageTextMsg[count];
        for (int i = 0; i < count; i++) {
            JSONObject item = infoJson.optJSONObject(i);
            // An entry that is not an object becomes an empty card whose fields are all null, so
            // the array has no null slots.
            info[i] = new HImageTextMsg(item == null ? new JSONObject() : item);
        }
    }

    public VImageTextMsg getHeader() {
        return header;
    }

    public HImageTextMsg[] getInfo() {
        return info;
    }
}

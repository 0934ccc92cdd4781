/*
 * Reads its three parts from json in the constructor; json must not be null, and each absent key
 * leaves its field null.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONObject;

/**
 * Template 20010: an image beside a title and description.
 * JSON: {"imageAlign": "left" | "right", "image": item, "multitxt": {"title", "description"}}.
 */
public class HImageTextMsg extends BaseTemplateMsg {

    private String imageAlign;
    private SubItem image;
    private MultiTxt multitxt;

    public HImageTextMsg(JSONObject json) {
        // optString with a null fallback gives null for a missing imageAlign, so no side is chosen
        // here.
        imageAlign = json.optString("imageAlign", null);
        image = SubItem.fromJson(json.optJSONObject("image"));
        multitxt = MultiTxt.fromJson(json.optJSONObject("multitxt"));
    }

    public String getImageAlign() {
        return imageAlign;
    }

    public SubItem getImage() {
        return image;
    }

    public MultiTxt getMultitxt() {
        return multitxt;
    }
}

/*
 * Reads a template 20011 card from its JSON object into fields that only have getters, so the
 * values stay as the constructor parsed them. The image item is never null, while the other items
 * and the button array are whatever SubItem gives back for their keys.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONObject;

/**
 * Template 20011: a card with title, image (with a caption over it), description and up to four
 * buttons. JSON: {"imageAlign": "top" | "down" | other (centre), "title", "image",
 * "imageDescription", "description": item, "buttons": [item, ..]}. A card without an image gets an
 * empty image item.
 */
public class VImageTextMsg extends BaseTemplateMsg {

    private String imageAlign;
    private SubItem title;
    private SubItem image;
    private SubItem imageDescription;
    private SubItem description;
    private SubItem[] buttons;

    /**
     * Every key is optional. imageAlign stays null when the key is absent. Title, imageDescription
     * and description may be null, because only the image gets a fallback.
     */
    public VImageTextMsg(JSONObject json) {
        imageAlign = json.optString("imageAlign", null);
        title = SubItem.fromJson(json.optJSONObject("title"));
        image = SubItem.fromJson(json.optJSONObject("image"));
        // This fallback means a renderer can call getImage() without a null check, even for a card
        // that has no image.
        if (image == null) {
            image = new SubItem();
        }
        imageDescription = SubItem.fromJson(json.optJSONObject("imageDescription"));
        description = SubItem.fromJson(json.optJSONObject("description"));
        buttons = SubItem.fromJsonArray(json.optJSONArray("buttons"));
    }

    public String getImageAlign() {
        return imageAlign;
    }

    public SubItem getTitle() {
        return title;
    }

    public SubItem getImage() {
        return image;
    }

    public SubItem getImageDescription() {
        return imageDescription;
    }

    public SubItem getDescription() {
        return description;
    }

    public SubItem[] getButtons() {
        return buttons;
    }
}

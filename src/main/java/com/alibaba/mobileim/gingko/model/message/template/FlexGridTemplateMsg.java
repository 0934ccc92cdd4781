/*
 * Turns a template's JSON body into a Box tree by walking it recursively and filling gaps from
 * shared default sections. Each node is merged first with the layout section (root only), then
 * with the style entry for its kind, and the result is copied field by field into a new Box. from
 * and view are only stored here, through their setters.
 */
package com.alibaba.mobileim.gingko.model.message.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Template 20014: a view tree (Box) laid out on a grid, built from the template's "body", with the
 * "style" and "layout" sections as defaults.
 */
public class FlexGridTemplateMsg extends BaseTemplateMsg {

    private String from;
    private Box view;

    /**
     * Builds the view tree of body. Values a node lacks are taken from the style section entry
     * named by the node's kind ("cs"), and for the root node also from the layout section. Each
     * section may be null; a null body gives null.
     */
    public Box getViewFromTmp(JSONObject style, JSONObject layout, JSONObject body, boolean root) {
        if (body == null) {
            return null;
        }
        JSONObject node = body;
        // Layout is merged before the kind is read, so a root node may take its "cs" from the
        // layout section.
        if (root && layout != null) {
            node = withDefaults(node, layout);
        }
        String kind = node.optString("cs", null);
        if (style != null && kind != null) {
            // In both merges the node's keys win over the defaults, giving body over layout over
            // style. A body {"cs":"img"} with style {"img":{"rds":4,"ds":"fix"}} yields kind
            // "img", radius 4 and display "fix".
            node = withDefaults(node, style.optJSONObject(kind));
        }
        Box box = new Box();
        box.kind = kind;
        box.frame = strings(node.optJSONArray("f"));
        box.display = node.optString("ds", null);
        box.direction = node.optString("fd", null);
        box.background = node.optString("bc", null);
        // A missing or non-numeric radius gives 0.
        box.radius = node.optDouble("rds", 0);
        box.url = node.optString("url", null);
        box.actions = strings(node.optJSONArray("ac"));
        JSONArray subViews = node.optJSONArray("sv");
        if (subViews != null) {
            for (int i = 0; i < subViews.length(); i++) {
                // Children get root as false, so only the top node takes layout defaults; entries
                // of "sv" that are not objects give null and are skipped.
                Box child = getViewFromTmp(style, layout, subViews.optJSONObject(i), false);
                if (child != null) {
                    box.children.add(child);
                }
            }
        }
        return box;
    }

    private static JSONObject withDefaults(JSONObject node, JSONObject defaults) {
        if (defaults == null) {
            return node;
        }
        // A new object is built so that neither the body nor the shared section is changed, which
        // keeps the sections reusable for every node.
        JSONObject merged = new JSONObject();
        try {
            Iterator<String> keys = defaults.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, defaults.get(key));
            }
            keys = node.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, node.get(key));
            }
        } catch (org.json.JSONException e) {
            // On a JSON error the node is used without defaults.
            return node;
        }
        return merged;
    }

    private static String[] strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // optString turns numbers into text, so a frame [0,0,100,"FIT"] becomes "0", "0",
            // "100", "FIT".
            result[i] = array.optString(i);
        }
        return result;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setView(Box view) {
        this.view = view;
    }
}

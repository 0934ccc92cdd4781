// Stand-in for fastjson (com.alibaba.fastjson): parsing and writing JSON, handed on to org.json
// (untyped objects) and Gson (beans). Like fastjson it accepts unquoted keys and single quotes.
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class JSON {
    private static final Gson GSON = new Gson();

    /** Null for null or empty text; throws JSONException when the text is not a JSON object. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // Gson binds beans through their fields and ignores setters, unlike fastjson, which
            // fills a bean through its setters.
            return GSON.fromJson(text, clazz);
        } catch (RuntimeException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            List<T> list = new ArrayList<T>();
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                list.add(GSON.fromJson(e, clazz));
            }
            return list;
        } catch (RuntimeException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}

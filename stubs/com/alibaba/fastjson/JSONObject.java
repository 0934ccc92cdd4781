// Stand-in for fastjson (com.alibaba.fastjson): a parsed JSON object, over org.json.
package com.alibaba.fastjson;

public class JSONObject {
    private final org.json.JSONObject object;

    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    /** The value as text (numbers and objects too), or null when missing or null. */
    public String getString(String key) {
        Object v = object.opt(key);
        return v == null || v == org.json.JSONObject.NULL ? null : v.toString();
    }

    /** The value as an int, 0 when missing or null; numeric text is converted. */
    public int getIntValue(String key) {
        Object v = object.opt(key);
        if (v == null || v == org.json.JSONObject.NULL) {
            return 0;
        }
        try {
            // Empty text or the text null throws here, where fastjson's getIntValue gives 0.
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("can not cast to int, value : " + v, e);
        }
    }

    public boolean containsKey(String key) {
        return object.has(key);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}

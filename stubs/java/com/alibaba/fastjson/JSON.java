// Stand-in for fastjson's JSON facade: parsing is handed on to Android's org.json.
package com.alibaba.fastjson;

import org.json.JSONException;

public abstract class JSON {

    /**
     * Null for empty text; text that is not a JSON object throws.
     */
    public static JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + text, e);
        }
    }
}

// Stand-in for fastjson's JSONObject: a wrapper over Android's org.json.JSONObject.
package com.alibaba.fastjson;

import org.json.JSONException;

public class JSONObject {
    private final org.json.JSONObject mJson;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    JSONObject(org.json.JSONObject json) {
        mJson = json;
    }

    public boolean containsKey(String key) {
        return mJson.has(key);
    }

    /**
     * Null when the key is missing or null.
     */
    public Boolean getBoolean(String key) {
        return mJson.isNull(key) ? null : mJson.optBoolean(key);
    }

    public int getIntValue(String key) {
        return mJson.optInt(key);
    }

    public String getString(String key) {
        return mJson.isNull(key) ? null : mJson.optString(key);
    }

    /**
     * A null value leaves the key out, as fastjson leaves it out of toString.
     */
    public void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}

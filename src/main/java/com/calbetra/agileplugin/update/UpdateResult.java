package com.calbetra.agileplugin.update;

import org.json.JSONObject;

/**
 * The host's answer to update_plugin, a JSON object such as {"success":true,"message":"..."}.
 * No answer, or one that is not such an object, is a failed result.
 */
public class UpdateResult {
    private final boolean mSuccess;
    private final String mMessage;

    private UpdateResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public static UpdateResult create(String result) {
        if (result == null) {
            return new UpdateResult(false, "no answer from host");
        }
        try {
            JSONObject json = new JSONObject(result);
            return new UpdateResult(json.optBoolean("success"), json.optString("message"));
        } catch (Exception e) {
            return new UpdateResult(false, result);
        }
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }
}

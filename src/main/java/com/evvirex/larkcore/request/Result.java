/*
 * The server's reply envelope {"code":..,"message":..,"result":..}. fromJsonString reads the three
 * keys; result is kept as text whether the server sent a string, an object or an array, so
 * callers parse it themselves. A code equal to RESPONSE_OK marks success.
 */
package com.evvirex.larkcore.request;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    public static final int RESPONSE_OK = 1000;

    private int mCode;
    private String mMessage;
    private String mResult;

    /**
     * Throws JSONException when the text is not a JSON object or has no integer code.
     */
    public static Result fromJsonString(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Result result = new Result();
        result.mCode = obj.getInt("code");
        result.mMessage = obj.optString("message", "");
        result.mResult = obj.isNull("result") ? "" : obj.get("result").toString();
        return result;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getResult() {
        return mResult;
    }
}

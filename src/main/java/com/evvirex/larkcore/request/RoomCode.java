/*
 * Fetches a room code from the server with a GET on the getRoomCode path and delivers it, or an
 * error text, to a Callback. The callback can be given at construction or per call. The response
 * hook checks the HTTP status first, then the JSON envelope, and maps each outcome to onSuccess or
 * onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RoomCode extends Base{
    private static String TAG = "RoomCode";

    private static String METHOD = "/getRoomCode";

    public interface Callback {
        void onSuccess(String roomCode);

        void onFail(String msg);
    }

    private Callback mCallback;

    public RoomCode() {
    }

    public RoomCode(Callback callback) {
        mCallback = callback;
    }

    public void getRoomCode(Callback callback) {
        Log.e("getRoomCode","inside");
        // Passing null keeps the callback set earlier, so the constructor's callback still
        // receives the result.
        if (callback != null) {
            mCallback = callback;
        }
        HttpUrl.Builder urlb = getServerUrl().getBuilder();
        // With no configured server, nothing is requested and no callback is invoked.
        if (urlb != null) {
            Log.e("getRoomCode","builder");
            urlb.addEncodedPathSegments(METHOD);
            get(urlb.build(), METHOD, null, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:"
                + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.e("getRoomCode","onResponse");
        // Without a callback there is nobody to tell, so the response is dropped before its status
        // or body is looked at.
        if (mCallback == null) {
            Log.d(TAG,"start logo with out callback.");
            response.close();
            return;
        }

        if (!response.isSuccessful()) {
            mCallback.onFail("http request failed " + response.code());
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String result = "";
        // A null body returns without calling either callback.
        if (body == null)
            return;

        result = body.string();

        Result res = null;
        try {
            res = Result.fromJsonString(result);
            if (res.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    // An empty or null result makes the message field stand in as the code; for
                    // example, result "" with message "abc" yields onSuccess("abc").
                    if(res.getResult() == null || res.getResult().equals(""))
                        mCallback.onSuccess(res.getMessage());
                    else
                        mCallback.onSuccess(res.getResult());
                }

            } else {
                if (mCallback != null) {
                    mCallback.onFail(res.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + result);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

/*
 * Asks the server for a captcha and returns it together with the id read from the response's
 * captchaId header. The base64 argument is kept in a field and, when the response arrives, decides
 * how the reply is read. With "1" the reply is read as a JSON envelope whose message carries the
 * captcha as a string. Otherwise the raw body is delivered as bytes. DoLogin sends a request
 * header with the same captchaId name.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetCaptcha extends Base {

    private static final String TAG = GetCaptcha.class.getSimpleName();
    private static final String METHOD_GET_CAPTCHA = "/captcha";

    public interface Callback {
        void onSuccess(byte[] res, String capid);
        void onSuccess(String res, String capid);
        void onFail(String message);
    }

    private Callback mCallback;
    public GetCaptcha(Callback callback) {
        mCallback = callback;
    }

    public void getcaptcha(String base64) {
        HttpUrl.Builder b = getServerUrl().getBuilder();
        if (b == null) {
            return;
        }
        // base64 is passed through unchanged as a query parameter.
        b.addPathSegments(METHOD_GET_CAPTCHA).addQueryParameter("base64",base64);
        get(b.build(), METHOD_GET_CAPTCHA, null, false);
        Log.d(TAG, "get captcha " + b);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(
                TAG,
                "on call:"
                        + call.request().url()
                        + " ;failure:"
                        + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail("/captcha http request failed " + response.code());
            }
            response.close();
            return;
        }
        // Null if the server sent no captchaId header.
        String captchaId = response.header("captchaId");
        // Only the exact string "1" selects the JSON path; any other value delivers the raw
        // response bytes.
        if ("1".equals(call.request().url().queryParameter("base64")))
        {
            ResponseBody res = response.body();
            String localBody = "";
            if (res == null) {
                return;
            }
            localBody = res.string();
            Result apiResponse = null;
            try {
                apiResponse = Result.fromJsonString(localBody);
                if (apiResponse.getCode() == Result.RESPONSE_OK) {
                    // The captcha is taken from the envelope's message, not from its result field.
                    String result = apiResponse.getMessage();
                    mCallback.onSuccess(result, captchaId);
                } else {
                    if (mCallback != null) {
                        mCallback.onFail(apiResponse.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "parse response body failed." + localBody);
                if (mCallback != null) {
                    mCallback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        }
        else
            mCallback.onSuccess(response.body().bytes(), captchaId);
    }
}

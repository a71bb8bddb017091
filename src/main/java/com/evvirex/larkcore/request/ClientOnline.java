/*
 * Tells the server that a client is online by POSTing the clientMac form field to /client/online,
 * asynchronously through post(Request). The response body is parsed as a Result envelope. Only a
 * success code calls onSuccess with the result string. Network errors, non-2xx statuses, other
 * codes and JSON parse errors all call onFail. A missing body calls neither.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class ClientOnline extends Base {
    private static final String TAG = ClientOnline.class.getSimpleName();
    private static final String Client_Online = "/client/online";
    private Callback mCallback;

    public ClientOnline(Callback callback) {
        mCallback = callback;
    }

    /**
     * This always runs asynchronously, with this instance as the callback, so onResponse and
     * onFailure below handle the outcome.
     */
    public void dorequest(String clientMac) {
        FormBody body = new FormBody.Builder().add("clientMac",clientMac).build();
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        builder.addEncodedPathSegments(Client_Online);
        Request request = new Request.Builder()
                .url(builder.build())
                .post(body)
                .build();
        post(request);
        // The URL is built a second time only to log it.
        Log.e("URL",String.valueOf(builder.build()));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // For example, HTTP 500 gives onFail("/client/online http request failed 500"), and the
        // body is left unread.
        if(!response.isSuccessful()) {
            if(mCallback != null) {
                mCallback.onFail("/client/online http request failed "  +response.code());
            }
            response.close();
            return;
        }
        ResponseBody body = response.body();
        String localBody = "";
        if(body != null) {
            // The body is read fully as a string and kept so a parse failure can log it.
            localBody = body.string();
            Result apiResponse = null;
            try {
                apiResponse = Result.fromJsonString(localBody);
                // Only Result.RESPONSE_OK counts as success; any other code passes the server's
                // message to onFail.
                if(apiResponse.getCode() == Result.RESPONSE_OK) {
                    String result = apiResponse.getResult();
                    if(mCallback != null) {
                        mCallback.onSuccess(result);
                    }
                } else {
                    if(mCallback != null) {
                        mCallback.onFail(apiResponse.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "parse response body failed." + localBody);
                if(mCallback != null) {
                    mCallback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Both methods are called on OkHttp's dispatcher thread, not the caller's.
     */
    public interface Callback {
        public void onSuccess(String result);
        public void onFail(String msg);
    }
}

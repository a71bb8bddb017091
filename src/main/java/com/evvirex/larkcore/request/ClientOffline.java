/*
 * Tells the server that a client has gone offline by POSTing the clientMac form field to
 * /client/offline, always asynchronously. The response is parsed as a Result envelope. A success
 * code passes its result string to onSuccess. A transport error, a non-2xx status, another code or
 * unparsable JSON all end in onFail. A response with no body triggers no callback.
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

public final class ClientOffline extends Base {
    private static final String TAG = ClientOffline.class.getSimpleName();
    private static final String Client_Offline = "/client/offline";
    private Callback mCallback;

    public ClientOffline(Callback callback) {
        mCallback = callback;
    }

    /**
     * The request is built directly and sent through post(Request), so this instance's overrides
     * receive the outcome.
     */
    public void dorequest(String clientMac) {
        FormBody body = new FormBody.Builder().add("clientMac",clientMac).build();
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        builder.addEncodedPathSegments(Client_Offline);
        Request request = new Request.Builder()
                .url(builder.build())
                .post(body)
                .build();
        post(request);
        // The URL is rebuilt here only for logging.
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
        // For example, HTTP 404 gives onFail("/client/offline http request failed 404") without
        // reading the body.
        if(!response.isSuccessful()) {
            if(mCallback != null) {
                mCallback.onFail("/client/offline http request failed "  +response.code());
            }
            response.close();
            return;
        }
        ResponseBody body = response.body();
        String localBody = "";
        if(body != null) {
            // The whole body is read into memory and kept so a parse failure can log it.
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

/*
 * Sends a heartbeat GET for one client MAC address and reports the result through Callback.
 * dorequest builds the URL and hands it to Base.get. The reply then arrives in onFailure or
 * onResponse. onResponse unwraps the server's Result envelope and calls onSuccess with its message
 * when the code equals Result.RESPONSE_OK, and onFail otherwise. Every path checks mCallback for
 * null, so with a null callback the heartbeat still goes out and only the logs record the outcome.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

// 发送心跳，该API 可根据 result 中的 code 来判断是否正常
public final class GetClientHeartbeat extends Base {
    private static final String TAG = GetClientHeartbeat.class.getSimpleName();
    //表示心跳包的请求地址
    private static final String Client_Heart_Beat = "/client/heartbeat";


    /**
     * Receives every outcome of the request. It may be null, and then results are only logged.
     */
    private Callback mCallback;

    public interface Callback {
        void onSuccess(String data);

        void onFail(String message);
    }

    //表示通信接口获取数据的回调
    public GetClientHeartbeat(Callback callback) {
        mCallback = callback;
    }

    /*
    发起心跳包请求
    clientMac 表示客户端MAC 地址
     */
    public void dorequest(String clientMac) {
        //通过OKhttp来发起心跳包请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // When no builder comes back, no request is sent and no callback fires.
        if (builder != null) {
            builder.addPathSegments(Client_Heart_Beat)
                    .addQueryParameter("clientMac", clientMac);
            get(builder.build(), Client_Heart_Beat, null, false);
            Log.d(TAG, "get captcha " + builder);
        }
    }
/*
    请求心跳包失败后做的处理

 */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }
/*
    请求心跳包后的返回处理

 */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status is reported as the path plus the status code, e.g. "/client/heartbeat
        // http request failed 500", and the body is not read.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(Client_Heart_Beat + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // A missing body ends handling without calling either callback method.
        if (body == null) {
            return;
        }

        // OkHttp lets a body be read only once, so the text is kept in localBody for the
        // parse-failure log below.
        localBody = body.string();

        Result apiResponse = null;

        try {
            //解析后台服务器返回给我的数据信息
            apiResponse = Result.fromJsonString(localBody);
            //服务器成功处理了本次正常请求，否则失败
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    mCallback.onSuccess(apiResponse.getMessage());
                }
            } else if (mCallback != null) {
                mCallback.onFail(apiResponse.getMessage());
            }
        } catch (JSONException e) {
            // Malformed JSON reaches onFail with the parser's message. The raw body goes only to
            // the log.
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

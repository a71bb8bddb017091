/*
 * Reports client details to the server as query parameters of a GET. The details are task,
 * application, region, product type, client type, OS version and device info. dorequest builds the
 * URL and passes it to Base.get, and the reply reaches onFailure or onResponse. Success carries no
 * data: onSuccess takes no arguments and fires only when the Result envelope code equals
 * Result.RESPONSE_OK. Any other code sends the envelope message to onFail. Transport errors,
 * non-2xx statuses and JSON errors also end in onFail, each only when a callback is set.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

// 客户端信息上报
public final class GetClientInfo extends Base {
    private static final String TAG = GetClientInfo.class.getSimpleName();
    //表示客户端信息请求地址
    private static final String METHOD_GET_CLIENT_INFO = "/client/info";
    //回调接口
    private Callback mCallback;

    /**
     * onSuccess has no payload, so a listener learns only that the report was accepted.
     */
    public interface Callback {
        void onSuccess();

        void onFail(String message);
    }
    //表示通信接口获取数据的回调
    public GetClientInfo(Callback callback) {
        mCallback = callback;
    }

    /*
    发起客服信息上传请求
    taskId          表示任务记录的taskId
    appliId         表示应用ID
    regionId        表示机房区域ID
    prodType        表示产品形态ID
    clientType      表示客户端类型
    osVersion       表示操作系统和版本信息
    deviceInfo      表示终端设备信息
     */
    public void dorequest(String taskId, String appliId, String regionId, String prodType,
                          String clientType, String osVersion, String deviceInfo) {
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Each value becomes its own query parameter. OkHttp percent-encodes the values, so
        // free-text fields such as deviceInfo may contain spaces or symbols.
        if (builder != null) {
            builder.addPathSegments(METHOD_GET_CLIENT_INFO)
                    .addQueryParameter("tastId", taskId)
                    .addQueryParameter("appliId", appliId)
                    .addQueryParameter("regionId", regionId)
                    .addQueryParameter("prodType", prodType)
                    .addQueryParameter("clientType", clientType)
                    .addQueryParameter("osVersion", osVersion)
                    .addQueryParameter("deviceInfo", deviceInfo);
            get(builder.build(), METHOD_GET_CLIENT_INFO, null, false);
            Log.d(TAG, "get captcha " + builder);
        }
    }
    /*
    请求失败后返回的信息

    */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    /*
    请求成功后返回的信息
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status goes to onFail with the path and status code, and the body is left
        // unread.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_CLIENT_INFO + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // With no body, the method returns without notifying the callback.
        if (body == null) {
            return;
        }

        // The body is read once and kept, so the raw text can be logged if parsing fails.
        localBody = body.string();

        Result apiResponse = null;

        try {
            apiResponse = Result.fromJsonString(localBody);
            //通过获取到的数据的CODE 值确认是否为成功返回
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                String result = apiResponse.getMessage();
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            } else if (mCallback != null) {
                mCallback.onFail(apiResponse.getMessage());
            }
        } catch (JSONException e) {
            // A parse error reaches onFail with the exception text. The raw body appears only in
            // the warning log.
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

/*
 * Reports a client error to the server as a form-encoded POST and relays the server's answer
 * through Callback. dorequest packs the error code, message, raw params and MAC address into a
 * FormBody. It builds the Request itself and passes it to Base.post, where the GET requests go
 * through Base.get. The reply is handled the same way as in the GET requests: onResponse unwraps
 * the Result envelope and calls onSuccess with the message for RESPONSE_OK, or onFail otherwise.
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

//客户端异常上报
public final class LogError extends Base {
    private static final String TAG = LogError.class.getSimpleName();
    private static final String LOG_ERROR = "/client/log/error";

    private Callback mCallback;

    public interface Callback {
        void onSuccess(String data);

        void onFail(String message);
    }


    public LogError(Callback callback) {
        mCallback = callback;
    }

    //errorCode  表示错误码
    //errorMsg   表示错误信息
    //params 表示原始包数据信息
    //clientMac  表示设备MAC 地址
    public void dorequest(String errorCode, String errorMsg, String params, String clientMac) {
        //将获取到的数据信息 形成表格
        FormBody body = new FormBody.Builder().add("errorCode", errorCode)
                .add("errorMsg", errorMsg)
                .add("params", params)
                .add("clientMac", clientMac).build();
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // The path is appended to the server URL. The error details travel in the body, so the URL
        // carries no query string.
        builder.addPathSegments(LOG_ERROR);
        // OkHttp's post(body) sets the POST method and takes the form-urlencoded content type from
        // the FormBody.
        Request request = new Request.Builder()
                .url(builder.build())//请求地址
                .post(body)//在OKHttp中我们不用自己去设置conn.setRequestMethod("POST/GET");们可以使用OkHttp中的Post的方法——post(body)
                .build();
        // Base.post sends the request. Its outcome comes back through onFailure or onResponse.
        post(request);
        // builder.build() runs a second time only to log the final URL.
        Log.e("URL", builder.build() + "");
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
                mCallback.onFail(LOG_ERROR + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // A missing body ends handling without a callback.
        if (body == null) {
            return;
        }

        // Kept for the warning log, since the body stream can be read only once.
        localBody = body.string();

        Result apiResponse = null;

        try {
            apiResponse = Result.fromJsonString(localBody);

            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    mCallback.onSuccess(apiResponse.getMessage());
                }
            } else if (mCallback != null) {
                mCallback.onFail(apiResponse.getMessage());
            }
        } catch (JSONException e) {
            // A parse error reaches onFail with the exception text. The raw body is only logged.
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

}

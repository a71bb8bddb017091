/*
 * Asks the server for the run mode of the client identified by its MAC address and delivers a
 * GetRunModeBean. dorequest adds clientMac as a query parameter and hands the URL to Base.get.
 * onResponse maps the entire body into GetRunModeBean. It then uses the bean's own code to choose
 * onSuccess, when the code equals Result.RESPONSE_OK, or onFail with the bean's message. Transport
 * errors, non-2xx statuses and JSON errors all end in onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRunMode extends Base {
    private static final String TAG = GetRunMode.class.getSimpleName();
    //表示获取运行模式请求地址
    private static final String GET_RUN_MODE = "/client/getRunMode";

    /**
     * May be null, in which case outcomes are only logged.
     */
    private Callback mCallback;

    public interface Callback {
        //isrun 当前表示回调成功模式的信息
        void onSuccess(GetRunModeBean isrun);

        void onFail(String message);
    }


    public GetRunMode(Callback callback) {
        mCallback = callback;
    }


    public void dorequest(String clientMac) {
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // When there is no builder, the request is skipped and no callback fires.
        if (builder != null) {
            builder.addPathSegments(GET_RUN_MODE)
                    .addQueryParameter("clientMac", clientMac);
            get(builder.build(), GET_RUN_MODE, null, false);
            Log.d(TAG, "get captcha " + builder);
        }
    }


    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status goes to onFail with the path and status code, and the body is not read.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(GET_RUN_MODE + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // With no body the method returns without calling the callback.
        if (body == null) {
            return;
        }

        localBody = body.string();

        try {
            // The whole body, not a nested result field, becomes the bean. It is the only call in
            // the try, so the caught JSONException can only come from here.
            GetRunModeBean getRunMode = ToJavaBean.toJavaBean(localBody,GetRunModeBean.class);
            if (getRunMode.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    mCallback.onSuccess(getRunMode);
                }
            } else if (mCallback != null) {
                mCallback.onFail(getRunMode.getMessage());
            }
        } catch (JSONException e) {
            // On a parse failure, the stack trace and raw body are logged before onFail receives
            // the exception text.
            e.printStackTrace();
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
        }

    }
}

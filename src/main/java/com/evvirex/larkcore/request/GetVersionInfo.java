/*
 * Fetches version information, with no parameters, and delivers it as a VersionInfoBean. dorequest
 * hands the URL to Base.get, and onResponse unwraps the Result envelope. On Result.RESPONSE_OK it
 * converts the envelope's message text, not its result field, into VersionInfoBean with
 * ToJavaBean. Other codes send the message to onFail. Transport errors, non-2xx statuses and JSON
 * errors end in onFail too.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.VersionInfoBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

//获取版本信息接口
public final class GetVersionInfo extends Base {
    private static final String TAG = GetVersionInfo.class.getSimpleName();
    //表示版本信息请求地址
    private static final String METHOD_GET_VERSION_INFO = "/getVersionInfo";

    private Callback mCallback;

    public interface Callback {
        void onSuccess(VersionInfoBean data);

        void onFail(String message);
    }


    public GetVersionInfo(Callback callback) {
        mCallback = callback;
    }

    public void dorequest() {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent and no callback fires.
        if (builder != null) {
            builder.addPathSegments(METHOD_GET_VERSION_INFO);
            get(builder.build(), METHOD_GET_VERSION_INFO, null, false);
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
        // A non-2xx status is reported with the path and code, and the body is not read.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_VERSION_INFO + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // With no body the method returns and no callback runs.
        if (body == null) {
            return;
        }

        // Stored so the raw text can be logged if parsing fails, because the body is readable only
        // once.
        localBody = body.string();

        Result apiResponse = null;

        try {
            apiResponse = Result.fromJsonString(localBody);
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                // The version JSON is expected in the message field here, not in result.
                String result = apiResponse.getMessage();
                if (mCallback != null) {
                    // The conversion happens inside the try, so any JSONException from it also
                    // ends in onFail.
                    mCallback.onSuccess(ToJavaBean.toJavaBean(result,VersionInfoBean.class));
                }
            } else if (mCallback != null) {
                mCallback.onFail(apiResponse.getMessage());
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

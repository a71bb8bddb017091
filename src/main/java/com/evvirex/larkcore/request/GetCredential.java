/*
 * Looks up a credential for a token and delivers it as a CredentialBean. doget puts the token in
 * the authorization header, out of the URL and the log, and enqueues the GET through
 * Base.post(Request). The reply reaches onResponse,
 * which unwraps the Result envelope. When the code equals Result.RESPONSE_OK, it converts the
 * envelope's result text into CredentialBean with ToJavaBean. Any other code, a non-2xx status, a
 * transport error or a JSON error goes to onFail instead.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

// 鉴权客户端身份接口
public final class GetCredential extends Base {
    private static final String TAG = GetCredential.class.getSimpleName();
    //表示凭证请求地址
    private static final String METHOD_GET_Credential = "/credential/search";

    private Callback mCallback;

    public interface Callback {
        void onSuccess(CredentialBean message);
        void onFail(String message);
    }


    public GetCredential(Callback callback) {
        mCallback = callback;
    }

    //发起凭证请求 callback 通过回调的方式将获取到的数据获取到
    public void doget(String token) {
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent and no callback fires.
        if (builder != null) {
            builder.addPathSegments(METHOD_GET_Credential);
            Request request = new Request.Builder().addHeader("authorization", token).addHeader("Connection", "close")
                    .url(builder.build()).get().tag(METHOD_GET_Credential).build();
            post(request);
            Log.d(TAG, "get captcha " + builder);
        }
    }
    /*
      请求失败后返回的信息
     */
    @Override
    public void onFailure(Call call, IOException e) {
        // Transport errors such as timeouts arrive here. The callback receives only the
        // exception's localized message.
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
        // A non-2xx status goes to onFail, e.g. "/credential/search http request failed 401", and
        // the body is not read.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_Credential + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // Without a body the method returns and neither callback method runs.
        if (body == null) {
            return;
        }

        // Kept for the warning log, since the body can be consumed only once.
        localBody = body.string();

        Result apiResponse = null;

        try {
            apiResponse = Result.fromJsonString(localBody);
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    // The conversion runs inside the try, so any JSONException it raises is
                    // reported through onFail as well.
                    mCallback.onSuccess(ToJavaBean.toJavaBean(apiResponse.getResult(),CredentialBean.class));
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

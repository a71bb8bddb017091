/*
 * Sends a login form to the server's doLogin path and reports the outcome through the Callback
 * given at construction. dorequest builds a POST whose form holds the login id, password and
 * captcha text, and puts the captcha id in a request header, then hands the request to Base.post.
 * The answer comes back through onFailure or onResponse. onResponse unwraps the Result envelope
 * and turns its result string into a LoginBean with ToJavaBean.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class DoLogin extends Base {

    private static final String TAG = DoLogin.class.getSimpleName();
    private static final String DO_LOGIN = "/doLogin";

    /**
     * Set once by the constructor, and every outcome of dorequest is reported here.
     */
    private Callback mCallback;

    public interface Callback {
        void onSuccess(LoginBean res);
        void onFail(String message);
    }

    public DoLogin(Callback callback) {
        mCallback = callback;
    }

    public void dorequest(final String loginid, final String pass, String captcha, String captchaId) {
        Log.e("dologin", captcha+"_"+captchaId);
        FormBody body = new FormBody.Builder()
                .add("loginId", loginid)
                .add("password", pass)
                .add("captcha", captcha)
                .build();
        HttpUrl.Builder b = getServerUrl().getBuilder();
        b.addPathSegments(DO_LOGIN);
        // The captcha id travels in a header named captchaId, the same header name GetCaptcha
        // reads from its response, so the id received there goes here together with the captcha
        // text the user typed.
        Request r = new Request.Builder().addHeader("captchaId",captchaId).addHeader("Connection","close").url(b.build()).post(body).build();
        post(r);
        Log.e("URL", String.valueOf(b.build()));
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
        // A non-2xx status stops here and reports the code, e.g. a 500 gives "/doLogin http
        // request failed 500".
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail("/doLogin http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody res = response.body();
        String localBody = "";
        // A missing body returns without calling the callback at all.
        if (res == null) {
            return;
        }
        localBody = res.string();
        Result apiResponse = null;
        try {
            apiResponse = Result.fromJsonString(localBody);
            // Only a Result code equal to RESPONSE_OK yields a LoginBean. Any other code passes
            // the server's message to onFail, and JSON that cannot be parsed passes the parser's
            // message instead.
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                String result = apiResponse.getResult();
                mCallback.onSuccess(ToJavaBean.toJavaBean(result, LoginBean.class));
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
}

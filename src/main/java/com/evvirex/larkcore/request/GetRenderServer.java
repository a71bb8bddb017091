/*
 * Requests the list of render-server regions, with no parameters, and reports it as a
 * RenderServerBean. onResponse does not use the Result envelope. It maps the whole body straight
 * into RenderServerBean and reads code and message from the bean itself. The bean goes to
 * onSuccess when its code equals Result.RESPONSE_OK, and its message goes to onFail otherwise.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRenderServer extends Base {
    private static final String TAG = GetRenderServer.class.getSimpleName();
    /**
     * The path is appended to the server URL and also appears in failure messages.
     */
    private static final String GET_REGION_LIST = "/renderServer/regionList";
    private GetRenderServer.Callback mCallback;

    public interface Callback {
        void onSuccess(RenderServerBean message);

        void onFail(String message);
    }


    public GetRenderServer(GetRenderServer.Callback callback) {
        mCallback = callback;
    }


    public void dorequest() {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent and no callback fires.
        if (builder != null) {
            builder.addPathSegments(GET_REGION_LIST);
            get(builder.build(), GET_REGION_LIST, null, false);
            Log.d(TAG, "renderServer " + builder);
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
        // A non-2xx status goes to onFail with the path and status code, and the body is left
        // unread.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(GET_REGION_LIST + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // A missing body ends handling with no callback.
        if (body == null) {
            return;
        }

        localBody = body.string();

        try {
            // The entire body is mapped, so code and message must sit at the top level of the
            // JSON. This is the only call in the try, so any JSONException caught below comes from
            // it.
            RenderServerBean bean = ToJavaBean.toJavaBean(localBody,RenderServerBean.class);
            if (bean.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    mCallback.onSuccess(bean);
                }
            } else if (mCallback != null) {
                mCallback.onFail(bean.getMessage());
            }
        } catch (JSONException e) {
            // The callback receives only the exception text. The raw body goes to the warning log.
            e.printStackTrace();
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
        }

    }
}

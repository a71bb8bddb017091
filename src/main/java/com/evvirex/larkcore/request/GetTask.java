/*
 * Fetches a task record by taskId and hands back the Result envelope's result field as raw text.
 * dorequest sends the id as a single query parameter through Base.get. onResponse unwraps the
 * envelope and passes the result string to onSuccess when the code equals Result.RESPONSE_OK.
 * Otherwise the envelope message goes to onFail. Transport errors, non-2xx statuses and JSON
 * errors also reach onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

//获取任务信息接口
public final class GetTask extends Base {
    private static final String TAG = GetTask.class.getSimpleName();
    //表示任务请求地址
    private static final String METHOD_GET_TASK = "/taskInfo/getTask";

    private Callback mCallback;

    public interface Callback {
        void onSuccess(String data);

        void onFail(String message);
    }


    public GetTask(Callback callback) {
        mCallback = callback;
    }

    public void dorequest(String taskId) {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // With no builder, no request goes out and no callback fires.
        if (builder != null) {
            builder.addPathSegments(METHOD_GET_TASK).addQueryParameter("taskId", taskId);
            get(builder.build(), METHOD_GET_TASK, null, false);
            Log.d(TAG, "get task " + builder);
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
        // A non-2xx status goes to onFail, e.g. "/taskInfo/getTask http request failed 404", and
        // parsing is skipped.
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(METHOD_GET_TASK + " http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String localBody = "";
        // A missing body returns without notifying the callback.
        if (body == null) {
            return;
        }

        // The body is read once and kept for the parse-failure log.
        localBody = body.string();

        Result apiResponse = null;

        try {
            apiResponse = Result.fromJsonString(localBody);
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                // onSuccess receives the result field, not the message, and leaves parsing it to
                // the caller.
                String result = apiResponse.getResult();
                if (mCallback != null) {
                    mCallback.onSuccess(result);
                }
            } else if (mCallback != null) {
                mCallback.onFail(apiResponse.getMessage());
            }
        } catch (JSONException e) {
            // A malformed envelope reaches onFail with the exception text. The raw body is only
            // logged.
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

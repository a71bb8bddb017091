/*
 * Uploads one device-status report as a form POST to the configured server and reports the outcome
 * through a Callback. The report holds memory, storage, SD card and battery readings, keyed by
 * client MAC and brand. dorequest builds the form and URL and hands the request to post. The
 * response hooks then map each outcome to a callback. Network errors, non-2xx statuses, error
 * codes in the JSON envelope and unparsable bodies go to onFail, and a RESPONSE_OK envelope goes
 * to onSuccess with its result string.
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

public final class ReportResource extends Base {
    private static final String TAG = ReportResource.class.getSimpleName();

    private static final String CLIENT_REPORT_RESOURCE = "/client/reportResource";

    public interface Callback {
        void onSuccess(String localUrl);

        void onFail(String msg);
    }

    /**
     * May be null; every path checks it, so a missing callback just drops the outcome.
     */
    private Callback mCallback;

    public ReportResource(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Every argument becomes one form field named like the parameter.
     */
    public void dorequest(String clientMac, String clientBrand , String memTotal, String memUsed, String diskTotal, String diskUsed, String sdTotal, String sdUsed, String batteryHead, String batteryHandLeft, String batteryHandRight) {

        FormBody formBody = new FormBody.Builder()
                .add("clientMac", clientMac)
                .add("clientBrand", clientBrand)
                .add("memTotal", memTotal)
                .add("memUsed", memUsed)
                .add("diskTotal",diskTotal)
                .add("diskUsed", diskUsed)
                .add("sdTotal", sdTotal)
                .add("sdUsed", sdUsed)
                .add("batteryHead", batteryHead)
                .add("batteryHandLeft", batteryHandLeft)
                .add("batteryHandRight", batteryHandRight)
                .build();

        HttpUrl.Builder urlb = getServerUrl().getBuilder();
        // no server address configured
        if (urlb == null) {
            // With no server URL the call returns silently, and neither callback method fires.
            return;
        }
        urlb.addPathSegments(CLIENT_REPORT_RESOURCE);
        Request request = new Request.Builder()
                .url(urlb.build())
                .post(formBody)
                .build();
        post(request);
        Log.e("URL", String.valueOf(urlb.build()));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:"
                + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // A non-2xx status is reported with its code without reading the body; for example, a 500
        // reply gives a message ending in 500.
        if (!response.isSuccessful()) {
            if (mCallback != null){
                mCallback.onFail("/client/reportResource http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        String result = "";
        // A null body ends the call without any callback, so a caller waiting on onSuccess or
        // onFail hears nothing.
        if (body == null)
            return;

        result = body.string();

        Result res = null;
        try {
            res = Result.fromJsonString(result);
            // The envelope code decides the outcome: RESPONSE_OK passes the result string on, and
            // anything else forwards the server's message.
            if (res.getCode() == Result.RESPONSE_OK) {
                String strResult = res.getResult();
                if (mCallback != null) {
                    mCallback.onSuccess(strResult);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(res.getMessage());
                }
            }
        } catch (JSONException e) {
            // Body text that is not valid JSON is logged in full before onFail receives the
            // parser's message.
            Log.w(TAG, "parse response body failed." + result);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }

    }
}

/*
 * Fetches one page of the application list and delivers it as AppListItem objects. The object
 * keeps the page number and page size and sends them together with the application type from
 * CloudlarkManager. getAppliList and getAppliListSync build the same request and differ only in
 * the final flag passed to Base.get. The reply goes through onResponse to onGetAppliList, which
 * unwraps the Result envelope, reports a changed PageInfo first and then delivers the parsed
 * records.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetAppliList extends Base {

    private static final String TAG = GetAppliList.class.getSimpleName();
    private static final String METHOD_GET_APPLIST = "/appli/getAppliList";

    public interface Callback {
        void onSuccess(List<AppListItem> res);

        void onPageInfoChange(PageInfo pageInfo);

        void onFail(String message);
    }

    /**
     * Public and not final. Each new instance copies its current value into mPageSize when it is
     * created.
     */
    public static int DEFAULT_PAGE_SIZE = 20;


    private Callback mCallback;

    /**
     * The first page is 1, and page numbers are sent exactly as set, with no check.
     */
    private int mPage = 1;
    private int mPageSize = DEFAULT_PAGE_SIZE;
    /**
     * Holds the last PageInfo reported. It starts as null, so the first PageInfo that parses is
     * always reported.
     */
    private PageInfo mPageInfo;

    public GetAppliList(Callback callback) {
        mCallback = callback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public int getPage() {
        return mPage;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPage(int page) {
        mPage = page;
    }

    /**
     * There is no validation, so a size of 0 or below is sent to the server unchanged.
     */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public void getAppliList() {
        HttpUrl.Builder b = getServerUrl().getBuilder();
        // With no builder, no request is made and no callback is called.
        if (b == null) {
            return;
        }
        b.addPathSegments(METHOD_GET_APPLIST)
                .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                .addQueryParameter("page", String.valueOf(mPage))
                .addQueryParameter("pageSize", String.valueOf(mPageSize));
        Util.useAppKey(b);
        get(b.build(), METHOD_GET_APPLIST, null, false);
    }

    public void getAppliListSync() {
        HttpUrl.Builder b = getServerUrl().getBuilder();
        if (b == null) {
            return;
        }
        b.addPathSegments(METHOD_GET_APPLIST)
                .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                .addQueryParameter("page", String.valueOf(mPage))
                .addQueryParameter("pageSize", String.valueOf(mPageSize));
        // The URL is identical to the one in getAppliList; only the last argument to get is true
        // here.
        Util.useAppKey(b);
        get(b.build(), METHOD_GET_APPLIST, null,true);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());

        if (mCallback != null) {
            mCallback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());

        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail("/appli/getAppliList http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody res = response.body();
        if (res == null) {
            // A missing body returns without any callback.
            return;
        }
        String body = res.string();
        onGetAppliList(body);
    }

    private void onGetAppliList(String body) {
        try {
            Result result = Result.fromJsonString(body);
            if (result.getCode() == Result.RESPONSE_OK) {
                PageInfo pageInfo = PageInfo.parseFromJsonString(result.getResult());
                // onPageInfoChange fires only when the new PageInfo differs from the stored one by
                // equals. Fetching the same page twice with unchanged data therefore reports it
                // only once.
                if (pageInfo != null && !pageInfo.equals(mPageInfo)) {
                    mPageInfo = pageInfo;
                    if (mCallback != null) {
                        mCallback.onPageInfoChange(mPageInfo);
                    }
                }

                // If the records array cannot be read, parseResult returns null and onSuccess
                // still receives an empty list.
                JSONArray list = parseResult(result.getResult());
                if (mCallback != null) {
                    mCallback.onSuccess(getListData(list));
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }
        } catch (JSONException e) {
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    private List<AppListItem> getListData(JSONArray result) {
        List<AppListItem> list = new ArrayList<>();

        // Null or empty input gives an empty list, never null.
        if (result == null || result.length() <= 0) {
            return list;
        }

        for (int i = 0; i < result.length(); ++i) {
            try {
                // A record that fails to parse is logged and skipped, so the list can be shorter
                // than the page size.
                list.add(AppListItem.fromJson(result.getJSONObject(i)));
            } catch (JSONException e) {
                Log.w(TAG, "parse list data failed: " + e);
                e.printStackTrace();
            }
        }

        return list;
    }

    private JSONArray parseResult(String result) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            // The result string is an object whose records array holds the items. getJSONArray
            // throws when the array is missing, and that exception is logged here before null is
            // returned.
            return jsonObject.getJSONArray("records");
        } catch (JSONException e) {
            Log.w(TAG, "CourseListItem parse from json failed:" + e);
            e.printStackTrace();
        }

        return null;
    }
}

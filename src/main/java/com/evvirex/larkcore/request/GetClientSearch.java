/*
 * Fetches one page of client records and turns them into ClientListItem objects. The caller sets
 * mPage and mPageSize first. Then dorequest sends a request signed with a millisecond timestamp,
 * or getAppliListSync sends the application type instead. Both use Base.get, and the reply reaches
 * onResponse, which passes the body to onGetClientList. That method unwraps the Result envelope
 * and announces a changed PageInfo through onPageInfoChange. It then always delivers the page's
 * "records" through onSuccess, even when the list is empty. mPageInfo persists between calls, so
 * only real changes are announced.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;
import com.evvirex.larkcore.request.Bean.ClientListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetClientSearch extends Base {
    private static final String TAG = GetAppliList.class.getSimpleName();
    //表示获取 客户端列表请求地址
    private static final String METHOD_CLIENT_SEARCH = "/client/search";
    /**
     * Public and mutable. It seeds mPageSize when an instance is built, so a later change affects
     * only instances created afterwards.
     */
    public static int DEFAULT_PAGE_SIZE = 20;


    private Callback mCallback;

    /**
     * Returns the page info from the last reply that differed from the stored one. It is null
     * before any reply has been parsed.
     */
    public PageInfo getmPageInfo() {
        return mPageInfo;
    }

    /**
     * This sets the baseline that onGetClientList compares against. Storing a value equal to the
     * next reply suppresses that reply's onPageInfoChange.
     */
    public void setmPageInfo(PageInfo mPageInfo) {
        this.mPageInfo = mPageInfo;
    }

    private PageInfo mPageInfo;
    /**
     * Page numbers start at 1.
     */
    private int mPage = 1;
    private int mPageSize = DEFAULT_PAGE_SIZE;

    //1.获取数据信息列表需要的Callback 接口
    public interface Callback {
        void onSuccess(List<ClientListItem> clist);

        void onPageInfoChange(PageInfo pageInfo);

        void onFail(String message);
    }
    //通过回调的方式来获取数据信息
    public GetClientSearch(Callback callback) {
        mCallback = callback;
    }

    //2.表示当前页号的信息
    public int getmPage() {
        return mPage;
    }

    /**
     * No check happens here. Values below 1 are raised to 1 only when dorequest runs.
     */
    public void setmPage(int mPage) {
        this.mPage = mPage;
    }
    //3.表示设置每页显示多少条记录，默认值: 20
    public int getmPageSize() {
        return mPageSize;
    }

    /**
     * Sent unchanged as the pageSize parameter, with no range check.
     */
    public void setmPageSize(int mPageSize) {
        this.mPageSize = mPageSize;
    }

    public void dorequest(String adminKey, String appSecret) {
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            // Milliseconds since the epoch. The value is sent as timestamp and also fed into the
            // signature, so both describe the same instant.
            String time = String.valueOf(new Date().getTime());
            String signature = Util.getSignature(adminKey, appSecret, time);
            // For example, mPage 0 or -3 becomes 1. The field itself is overwritten, so it stays 1
            // for later requests.
            if (mPage < 1) {
                mPage = 1;
            }
            builder.addPathSegments(METHOD_CLIENT_SEARCH)
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize))
                    .addQueryParameter("adminKey", adminKey)
                    .addQueryParameter("timestamp", time)
                    .addQueryParameter("signature", signature);
            // Runs after the other parameters, on the same builder.
            Util.useAppKey(builder);
            get(builder.build(), METHOD_CLIENT_SEARCH, null, false);
        }
    }

    /**
     * Sends appliType, page and pageSize but no adminKey, timestamp or signature. It does not
     * clamp mPage. Its last argument to get is true, where dorequest passes false.
     */
    public void getAppliListSync() {
        //通过OKhttp来发起网络请求，OkHttp是一个高效的HTTP客户端,允许所有同一个主机地址的请求共享同一个socket连接、连接池减少请求延时、共享Request.Body
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addPathSegments(METHOD_CLIENT_SEARCH)
                    .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize));
            Util.useAppKey(builder);
            get(builder.build(), METHOD_CLIENT_SEARCH, null, true);
        }
    }
    //表示获取的数据信息失败
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getMessage());
        }
    }
    //表示获取的数据信息成功
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());
        // Only a successful status with a body reaches parsing. A missing body ends handling
        // without any callback.
        if (response.isSuccessful()) {
            ResponseBody res = response.body();

            if (res != null) {
                String body = res.string();
                onGetClientList(body);
            }
        } else if (mCallback != null) {
            response.close();
            mCallback.onFail(METHOD_CLIENT_SEARCH + " http request failed " + response.code());
        }
    }

    /**
     * Order matters here: onPageInfoChange fires before onSuccess, so a listener sees the new
     * paging data before the rows.
     */
    private void onGetClientList(String body) {

        try {
            Result result = Result.fromJsonString(body);
            //RESPONSE_OK 表示获取的数据信息返回来的数据
            if (result.getCode() == Result.RESPONSE_OK) {
                //通过回调的方式将获取到的数据信息 进行给到list指定保存位置
                PageInfo pageInfo = PageInfo.parseFromJsonString(result.getResult());
                // PageInfo.equals decides what counts as a change. A null parse result keeps the
                // old page info and announces nothing.
                if (pageInfo != null && !pageInfo.equals(mPageInfo)) {
                    mPageInfo = pageInfo;
                    if (mCallback != null) {
                        mCallback.onPageInfoChange(mPageInfo);
                    }
                }
                //更新列表数据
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

    /**
     * Converts each array element on its own. An element that fails to parse is logged and
     * skipped, so three records with a malformed second one yield a list of two.
     */
    private List<ClientListItem> getListData(JSONArray result) {
        List<ClientListItem> list = new ArrayList<>();
        if (result != null && result.length() > 0) {
            for (int i = 0; i < result.length(); i++) {
                try {
                    list.add(ClientListItem.fromJson(result.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, "parse list data failed: " + e);
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Parses result as a JSON object and returns its "records" array. On any JSON error it returns
     * null.
     */
    private JSONArray parseResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            return jsonObject.getJSONArray("records");
        } catch (JSONException e) {
            Log.w(TAG, "CourseListItem parse from json failed:" + e);
            e.printStackTrace();
        }
        return null;
    }
}

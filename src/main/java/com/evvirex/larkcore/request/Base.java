/*
 * Base for HTTP calls to one process-wide server address kept in a static ServerUrl. Subclasses
 * pass a path to get or post and receive the outcome in their own onResponse and onFailure
 * overrides, because Base is the default Callback. The path overloads append the path to a fresh
 * builder from ServerUrl, then delegate to the HttpUrl overloads. Those either run the call on the
 * calling thread or enqueue it on this instance's own OkHttpClient.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Base implements Callback {
    private static String TAG = "RequestBase";
    /**
     * This address is shared by all instances and the static setters, and WebSocketProxyChannel
     * also reads it to build its proxy URL.
     */
    private static ServerUrl sServerUrl = new ServerUrl();
    private OkHttpClient mClient;

    /** 设置是否使用安全连接协议， https http
     * @param useSecurityProtocol true:使用https协议 false:使用http协议
     */
    public static void setUseSecurityProtocol(boolean useSecurityProtocol) {
        getServerUrl().setUseSecurityProtocol(useSecurityProtocol);
    }

    /** 设置是否使用安全连接协议， https http
     * @param addr 配置服务器地址
     */
    public static void setServerAddr(boolean useSecurityProtocol, String addr) {
        getServerUrl().updateServerAddr(useSecurityProtocol, addr);
    }

    public static void setServerAddr(String addr) {
        getServerUrl().updateServerAddr(addr);
    }

    /**
     * After releaseUrl, this creates a new ServerUrl on demand.
     */
    public static ServerUrl getServerUrl() {
        if(sServerUrl == null) {
            sServerUrl = new ServerUrl();
        }
        return sServerUrl;
    }

    /**
     * After this, the path-based get and post return silently because they read the field
     * directly. That lasts until getServerUrl runs again, for example through any setter.
     */
    public static void releaseUrl() {
        sServerUrl = null;
    }

    public Base() {
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        // For enqueued calls, this client runs at most 8 at once overall and 8 per host; the
        // dispatcher queues the rest.
        mClient.dispatcher().setMaxRequestsPerHost(8);
        mClient.dispatcher().setMaxRequests(8);
    }

    protected void get(String paths) {
        get(paths, null, false);
    }

    protected void get(String paths, boolean isSync) {
        get(paths, null, isSync);
    }

    /**
     * paths is appended as already-encoded segments, so "a/b" adds two segments. It also becomes
     * the request tag that onFailure logs. Without a builder, the call is skipped.
     */
    protected void get(String paths, Callback callback, boolean isSync) {
        if(sServerUrl == null) {
            return;
        }
        HttpUrl.Builder builder = sServerUrl.getBuilder();
        if(builder != null) {
            get(builder.addEncodedPathSegments(paths).build(), paths, callback, isSync);
        }
    }

    protected void get(HttpUrl url, String tag, Callback callback, boolean isSync) {
        if(url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }
        Request request = null;
        // If building the request throws, the error is logged and the call is dropped with no
        // callback.
        try {
            request = new Request.Builder()
                    .addHeader("Connection", "close")
                    .url(url)
                    .get()
                    .tag(tag)
                    .build();
        } catch (Exception e) {
            Log.d(TAG, url.toString() + " request fialed:" + e.getMessage());
            return;
        }
        Call call = mClient.newCall(request);
        // The caller's callback takes the result if one is given; otherwise this instance's
        // overrides do.
        Callback eventually = callback == null ? this : callback;
        // The synchronous path blocks the calling thread. An IOException from execute, or one
        // thrown by the callback's onResponse, ends in that same callback's onFailure.
        if(isSync) {
            try {
                Response response = call.execute();
                eventually.onResponse(call, response);
            } catch (IOException e) {
                e.printStackTrace();
                eventually.onFailure(call, e);
            }
        } else {
            // The async result arrives on an OkHttp dispatcher thread, not the caller's thread.
            call.enqueue(eventually);
        }
    }

    protected void post(String paths, FormBody param) {
        post(paths, param, null, false);
    }

    protected void post(String paths, FormBody param, boolean isSync) {
        post(paths, param, null, isSync);
    }

    /**
     * This follows the same address and path rules as get; param is the form body.
     */
    protected void post(String paths, FormBody param, Callback callback, boolean isSync) {
        if(sServerUrl == null) {
            return;
        }
        HttpUrl.Builder builder = sServerUrl.getBuilder();
        if(builder != null) {
            post(builder.addEncodedPathSegments(paths).build(), param, paths, callback, isSync);
        }
    }

    protected void post(HttpUrl url, FormBody param, String tag, Callback callback, boolean isSync) {
        if(url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }
        Request request = null;
        try {
            request = new Request.Builder()
                    .addHeader("Connection", "close")
                    .url(url)
                    .post(param)
                    .tag(tag)
                    .build();
        } catch (Exception e) {
            Log.d(TAG, url.toString() + " request fialed:" + e.getMessage());
            return;
        }
        Call call = mClient.newCall(request);
        Callback eventually = callback == null ? this : callback;
        if(isSync) {
            try {
                Response response = call.execute();
                eventually.onResponse(call, response);
            } catch (IOException e) {
                e.printStackTrace();
                eventually.onFailure(call, e);
            }
        } else {
            call.enqueue(eventually);
        }
    }

    /**
     * This always runs asynchronously, always reports to this instance, and sets no tag.
     */
    protected void post(Request request) {
        Call call = mClient.newCall(request);
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // For path-based calls, the tag is the path string set when the request was built.
        String tag = (String) call.request().tag();
        Log.w(TAG, "call: " + tag + ";failure.");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

    }
}

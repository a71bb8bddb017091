/*
 * Keeps the server address and turns it into an HttpUrl that request classes start from.
 * updateServerAddr normalises the given text, taking http or https from an explicit scheme in the
 * text or else from the flag. getBuilder then returns a fresh builder holding only scheme, host,
 * port and a language query parameter.
 */
package com.evvirex.larkcore.request;

import com.evvirex.larkcore.CloudlarkManager;

import okhttp3.HttpUrl;

public class ServerUrl {
    private static final String PARAM_ACCEPT_LANGUAGE = "language";
    public static final String LANGUAGE_CN = "zh-CN";
    public static final String LANGUAGE_EN = "en-US";

    private String mServerAddr;
    private boolean mUseSecurityProtocol = false;
    private HttpUrl mUrl = null;

    public void setUseSecurityProtocol(boolean useSecurityProtocol){
        if(mUrl != null) {
            // A scheme's default port is not carried over, so the new scheme's default applies.
            String port = mUrl.port() == HttpUrl.defaultPort(mUrl.scheme()) ? "" : ":" + mUrl.port();
            updateServerAddr(useSecurityProtocol, mUrl.host() + port);
        }else{
            mUseSecurityProtocol = useSecurityProtocol;
        }
    }

    public boolean useSecurityProtocol(){
        return mUseSecurityProtocol;
    }

    public void updateServerAddr(String serverAddr){
        updateServerAddr(false, serverAddr);
    }

    public void updateServerAddr(boolean useSecurityProtocol, String serverAddr){
        mUseSecurityProtocol = useSecurityProtocol;
        mServerAddr = serverAddr;
        if(serverAddr == null) {
            mUrl = null;
        }else if(serverAddr.isEmpty()){
            mUrl = null;
        } else if (serverAddr.contains("http://") || serverAddr.contains("https://")) {
            // A scheme in the text wins over the flag, which is reset from the parsed URL. If
            // HttpUrl.parse returns null for malformed text, no URL is left.
            mUrl = HttpUrl.parse(serverAddr);
            if(mUrl != null) {
                mUseSecurityProtocol = mUrl.isHttps();
            }
        } else {
            String protocol = mUseSecurityProtocol ? "https://" : "http://";
            mUrl = HttpUrl.parse(protocol + serverAddr);
        }
    }

    public String getServerAddr(){
        return mServerAddr;
    }

    public HttpUrl getUrl(){
        return mUrl;
    }

    public HttpUrl.Builder getBuilder(){
        if(mUrl == null){
            return null;
        }
        boolean curIsEn = CloudlarkManager.get().isCurrentIsEn();
        String lang = curIsEn? LANGUAGE_EN : LANGUAGE_CN;

        // Any path in the configured address is dropped; callers add their own segments after the
        // language parameter.
        return new HttpUrl.Builder()
                .scheme(mUrl.scheme())
                .host(mUrl.host())
                .port(mUrl.port())
                .addQueryParameter(PARAM_ACCEPT_LANGUAGE, lang);
    }
}

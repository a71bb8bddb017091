/*
 * The login result mapped by ToJavaBean: the token that later calls such as GetCredential pass,
 * and the user it belongs to.
 */
package com.evvirex.larkcore.request.Bean;

public class LoginBean {
    private String token;
    private String loginId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
}

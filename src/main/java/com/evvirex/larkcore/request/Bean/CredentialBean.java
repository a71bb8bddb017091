/*
 * The credential that a login token stands for, mapped by ToJavaBean: the user's id, name and
 * role.
 */
package com.evvirex.larkcore.request.Bean;

public class CredentialBean {
    private String loginId;
    private String userName;
    private String role;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}

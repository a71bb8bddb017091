/*
 * Holds four text values, remainMinutes, mId, snTypeName and version, set through its setters; the
 * no-argument constructor and set-prefixed methods suit ToJavaBean.toJavaBean, which maps setMId
 * to the JSON key mId.
 */
package com.evvirex.larkcore.request.Bean;

public class VersionInfoBean {
    private String remainMinutes;
    private String mId;
    private String snTypeName;
    private String version;

    public String getRemainMinutes() {
        return remainMinutes;
    }

    public void setRemainMinutes(String remainMinutes) {
        this.remainMinutes = remainMinutes;
    }

    public String getMId() {
        return mId;
    }

    public void setMId(String mId) {
        this.mId = mId;
    }

    public String getSnTypeName() {
        return snTypeName;
    }

    public void setSnTypeName(String snTypeName) {
        this.snTypeName = snTypeName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

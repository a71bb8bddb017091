/*
 * Holds one application entry from a server app list. It is built from a JSON object by fromJson,
 * or as a blank placeholder by empty. Its fields are set once in the constructor. Getters return
 * "" instead of null for the name and picture URL. isEmpty tells whether the id is missing.
 */
package com.evvirex.larkcore.request;

import android.graphics.Bitmap;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

//app info
public class AppListItem {
    private static String TAG = "AppListItem";
    private final String appliId;
    private final String appliName;
    private final int runCnt;
    private final int instanceMax;
    private final String picUrl;
    /**
     * appliId, appliName, instanceMax and runCnt are required, and a missing one throws
     * JSONException. picUrl is optional. useGamepad is true only when the value equals 1, so 0, 2
     * or an absent key all give false.
     */
    public static AppListItem fromJson(JSONObject item) throws JSONException {
        return new AppListItem(item.getString("appliId"),
                item.getString("appliName"),
                item.getInt("instanceMax"),
                item.getInt("runCnt"),
                item.optString("picUrl"),
        item.optInt("useGamepad", 0) == 1);
    }

    /**
     * The id is "", so isEmpty returns true for this placeholder.
     */
    public static AppListItem empty(){
        return new AppListItem("", "", 0, 0, "",false);
    }

    private Bitmap coverBitmap = null;
    private boolean useGamepad = false;
    public String getAppliId() {
        return appliId;
    }

    public String getAppliName() {
        if(appliName == null) {
            return "";
        } else {
            return appliName;
        }
    }

    public int getInstanceMax() {
        return instanceMax;
    }

    public int getRunCnt() {
        return runCnt;
    }

    public String getPicUrl() {
        if(picUrl == null) {
            return "";
        }
        return picUrl;
    }

    public boolean useGamepad() {
        return useGamepad;
    }
    /**
     * instanceMax comes before runCnt, which is the order fromJson passes them.
     */
    public AppListItem(String appliId,String appliName, int instanceMax, int runCnt, String picUrl, boolean useGamepad) {
        this.appliId = appliId;
        this.appliName = appliName;
        this.instanceMax = instanceMax;
        this.runCnt = runCnt;
        this.picUrl = picUrl;
        this.useGamepad = useGamepad;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        AppListItem that = (AppListItem) o;
        // useGamepad plays no part in equality, so two items that differ only in that flag are
        // equal.
        return this.runCnt == that.runCnt &&
            this.instanceMax == that.instanceMax &&
                this.appliId.equals(that.appliId) &&
                Objects.equals(this.appliName, that.appliName) &&
                Objects.equals(this.picUrl, that.picUrl);
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields equals compares, so equal items always hash alike.
        return Objects.hash(appliId, appliName, runCnt, instanceMax, picUrl);
    }

    public boolean isEmpty() {
        return appliId == null || appliId.isEmpty();
    }
}

/*
 * Holds one client record as fifteen string fields, built from a JSON object by fromJson or
 * directly by the constructor, with a getter and setter for each field. equals and hashCode cover
 * all fifteen fields, so two items match only when every field matches, while isEmpty looks at
 * clientId alone. Every value stays a string, so counts, seconds and dates keep the text form they
 * had in the JSON and are never parsed here.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientListItem {
    private static String TAG = "ClientListItem";
    /**
     * All fields hold text exactly as received, with no checks or conversion, so numeric or date
     * values such as onlineCnt, usedSeconds or createDate must be parsed by whoever reads them.
     */
    private String clientId;
    private String clientIp;
    private String clientName;
    private String clientMac;
    private String status;
    private String groupId;
    private String onlineCnt;
    private String lastOnlineDate;
    private String usedSeconds;
    private String createDate;
    private String updateDate;
    private String taskId;
    private String serverIp;
    private String preferPubOutIp;
    private String appliName;

    /**
     * Reads every key with optString, so a missing key yields an empty string rather than null or
     * an exception, and none of these calls throws the declared JSONException. For example
     * {"clientId":"7"} gives clientId "7" and all other fields "", and isEmpty() then returns
     * false. The explicit "" default for serverIp gives the same result as the one-argument form
     * used for the other keys.
     */
    public static ClientListItem fromJson(JSONObject item) throws JSONException {
        return new ClientListItem(item.optString("clientId"),  item.optString("clientIp"),item.optString("clientName"),item.optString("clientMac"),
                item.optString("status"), item.optString("groupId"),item.optString("onlineCnt"),item.optString("lastOnlineDate"),
                item.optString("usedSeconds"), item.optString("createDate"),item.optString("updateDate"),item.optString("taskId"),
                item.optString("serverIp",""),item.optString("preferPubOutIp"),item.optString("appliName")
        );
    };

    /**
     * Stores the fifteen arguments in the order given without validation; null is accepted here,
     * but see the rule in equals.
     */
    public ClientListItem(String clientId, String clientIp, String clientName,String clientMac, String status,
                          String groupId, String onlineCnt,String lastOnlineDate,String usedSeconds, String createDate,String updateDate,String taskId,
                          String serverIp, String preferPubOutIp,String appliName){
        this.clientId = clientId;
        this.clientIp = clientIp;
        this.clientName = clientName;
        this.clientMac = clientMac;
        this.status = status;
        this.groupId = groupId;
        this.onlineCnt = onlineCnt;
        this.lastOnlineDate = lastOnlineDate;
        this.usedSeconds = usedSeconds;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.taskId = taskId;
        this.serverIp = serverIp;
        this.preferPubOutIp = preferPubOutIp;
        this.appliName = appliName;
    }

    /**
     * The class check means a subclass instance never equals a ClientListItem. The field
     * comparisons call equals on this item's fields, so every one of them must be non-null, which
     * holds for items built by fromJson; the other item's fields may be null, since
     * String.equals(null) returns false.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj != null && getClass() == obj.getClass()) {
            ClientListItem that = (ClientListItem)obj;
            return clientId.equals(that.clientId)
                    && clientIp.equals(that.clientIp)
                    && clientName.equals(that.clientName)
                    && clientMac.equals(that.clientMac)
                    && status.equals(that.status)
                    && groupId.equals(that.groupId)
                    && onlineCnt.equals(that.onlineCnt)
                    && lastOnlineDate.equals(that.lastOnlineDate)
                    && usedSeconds.equals(that.usedSeconds)
                    && createDate.equals(that.createDate)
                    && updateDate.equals(that.updateDate)
                    && taskId.equals(that.taskId)
                    && serverIp.equals(that.serverIp)
                    && preferPubOutIp.equals(that.preferPubOutIp)
                    && appliName.equals(that.appliName);
        }
        return false;
    }

    /**
     * Hashes the same fifteen fields that equals compares, so equal items always give equal
     * hashes; Objects.hash also accepts null fields.
     */
    public int hashCode() {
        return Objects.hash(clientId, clientIp, clientName, clientMac, status, groupId, onlineCnt, lastOnlineDate,
                usedSeconds,createDate,updateDate,taskId,serverIp,preferPubOutIp,appliName);
    }

    /**
     * An item counts as empty when clientId is null or "", whatever the other fields hold; an item
     * read from JSON with no clientId key gets "" and so is empty.
     */
    public boolean isEmpty(){
        return (clientId == null || clientId.isEmpty());
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Setters replace a field without any check; changing any field after the item is placed in a
     * hash-based collection changes its hashCode.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOnlineCnt() {
        return onlineCnt;
    }

    public void setOnlineCnt(String onlineCnt) {
        this.onlineCnt = onlineCnt;
    }

    public String getLastOnlineDate() {
        return lastOnlineDate;
    }

    public void setLastOnlineDate(String lastOnlineDate) {
        this.lastOnlineDate = lastOnlineDate;
    }

    public String getUsedSeconds() {
        return usedSeconds;
    }

    public void setUsedSeconds(String usedSeconds) {
        this.usedSeconds = usedSeconds;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getPreferPubOutIp() {
        return preferPubOutIp;
    }

    public void setPreferPubOutIp(String preferPubOutIp) {
        this.preferPubOutIp = preferPubOutIp;
    }

    public String getAppliName() {
        return appliName;
    }

    public void setAppliName(String appliName) {
        this.appliName = appliName;
    }
}

/*
 * Requests the start information for one application from the server and turns it into a Config, a
 * Parcelable set of connection and session parameters. A caller creates the object with a
 * callback, a client MAC address, or both, and may set code rate, frame rate, player mode, user
 * type, nickname, room code, task id and region. It then calls enterApp or getEnterAppliInfo,
 * which builds a GET to the start-info path from those fields. The reply arrives in onResponse,
 * which merges server fields with the locally set rates and nickname and with the host, port and
 * protocol of Base's server URL, then hands the Config to onSuccess. Every failure goes to onFail.
 */
package com.evvirex.larkcore.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnterAppliInfo extends Base {

    private static final String TAG = EnterAppliInfo.class.getSimpleName();
    private static final String METHOD_GET_ENTER_APPLIINFO = "/appli/getStartInfo";

    /**
     * Receives either the finished Config or a failure message, at most one call per response, and
     * no call at all when the response has no body.
     */
    public interface Callback {
        void onSuccess(EnterAppliInfo.Config config);

        void onFail(String message);
    }
    
    /**
     * Cannot be called from outside, so instances come only from the public constructors below.
     */
    private EnterAppliInfo() {
    }

    /**
     * Starting value of mCodeRate, which becomes Config.bitrateKbps in onResponse. It is public
     * and not final, so a change affects only instances created afterwards.
     */
    public static int DEFAULT_CODERATE = 4000;
    public static int DEFAULT_FRAMERATE = 60;

    // 播放器模式定义
    public static final int PLAYER_MODE_NORMAL = 0; // 普通模式（默认值）
    public static final int PLAYER_MODE_INTERACTIVE = 1; // 互动模式
    public static final int PLAYER_MODE_INTERACTIVE_MUTIPLAYER = 2; // 互动+多人模式

    // 用户类型定义
    public static final int USER_TYPE_OBSERVER = 0; // 观察者
    public static final int USER_TYPE_PLAYER = 1; // 体验者（默认值）

    /**
     * Value object handed to Callback.onSuccess. It can be copied with clone and passed between
     * Android components as a Parcelable.
     */
    public static class Config implements Parcelable {

        /**
         * Static, so all instances share it, and neither clone nor the parcel methods copy it.
         */
        public static String name = "rtcparams";
        public String taskId = "";
        public String appServer = "";
        public int appPort = 0;
        public String preferPubOutIp = "";
        /**
         * These defaults are overwritten on the response path, because onResponse always sets
         * bitrateKbps from mCodeRate and fps from mFrameRate.
         */
        public int bitrateKbps = 5000;
        public int fps = 30;
        public int noOperationTimeout = 0;
        public int wsProxy = 0;
        public boolean useSecurityProtocol = false;
        public String webServerIp = "";
        public int webServerPort = 0;
        public int wm = 0;

        public int playerMode = PLAYER_MODE_NORMAL; // 播放器模式
        public int userType = USER_TYPE_PLAYER; // 用户类型
        public String nickname = ""; // 用户昵称
        public String roomCode = ""; // 房间码，默认空
        public String bgColor = ""; // 背景色，默认空
        public boolean useGamepad = false; // 是否使用手柄，默认false
        public String appilId = ""; // 应用ID，默认空
        /**
         * onResponse falls back to TOUCH_OPERATE_MODE_MOUSE when the server sends no
         * touchOperateMode.
         */
        public String touchOperateMode = TOUCH_OPERATE_MODE_MOUSE;//用户操作互动触摸屏幕的方式：模拟鼠标触控：mouse，模拟触拍：touchScreen

        public String regionId = ""; // 应用所在region，默认空
        public int initWinSize = 0;

        /**
         * Copies field by field. Strings are shared, which is harmless because String is
         * immutable. A field added to Config also has to be copied here, or the copy keeps that
         * field's default.
         */
        @Override
        public EnterAppliInfo.Config clone() {
            EnterAppliInfo.Config params = new EnterAppliInfo.Config();
            params.taskId = this.taskId;
            params.appServer = this.appServer;
            params.appPort = this.appPort;
            params.preferPubOutIp = this.preferPubOutIp;
            params.bitrateKbps = this.bitrateKbps;
            params.fps = this.fps;
            params.noOperationTimeout = this.noOperationTimeout;
            params.wsProxy = this.wsProxy;
            params.useSecurityProtocol = this.useSecurityProtocol;
            params.webServerIp = this.webServerIp;
            params.webServerPort = this.webServerPort;
            params.wm = this.wm;

            params.playerMode = this.playerMode;
            params.userType = this.userType;
            params.nickname = this.nickname;
            params.roomCode = this.roomCode;
            params.bgColor = this.bgColor;
            params.useGamepad = this.useGamepad;
            params.appilId = this.appilId;
            params.touchOperateMode = this.touchOperateMode;

            params.regionId = this.regionId;
            params.initWinSize = this.initWinSize;
            return params;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "taskId='" + taskId + '\'' +
                    ", appServer='" + appServer + '\'' +
                    ", appPort=" + appPort +
                    ", preferPubOutIp='" + preferPubOutIp + '\'' +
                    ", bitrateKbps=" + bitrateKbps +
                    ", fps=" + fps +
                    ", noOperationTimeout=" + noOperationTimeout +
                    ", wsProxy=" + wsProxy +
                    ", useSecurityProtocol=" + useSecurityProtocol +
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad=" + useGamepad +
                    ", appilId='" + appilId + '\'' +
                    ", touchOperateMode='" + touchOperateMode + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", initWinSize=" + initWinSize +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order is the parcel format, and createFromParcel has to read the same
            // types in the same sequence. It differs from the declaration order: fps comes before
            // bitrateKbps, and touchOperateMode is last. A new field therefore goes at the same
            // position in both methods.
            dest.writeString(taskId);
            dest.writeString(appServer);
            dest.writeInt(appPort);
            dest.writeInt(fps);
            dest.writeInt(bitrateKbps);
            dest.writeString(preferPubOutIp);
            dest.writeInt(noOperationTimeout);
            dest.writeInt(wsProxy);
            // Booleans travel as ints, 1 for true and 0 for false, and the reader treats any
            // non-zero value as true.
            dest.writeInt(useSecurityProtocol ? 1 : 0);
            dest.writeString(webServerIp);
            dest.writeInt(webServerPort);
            dest.writeInt(wm);

            dest.writeInt(playerMode);
            dest.writeInt(userType);
            dest.writeString(nickname);
            dest.writeString(roomCode);
            dest.writeString(bgColor);
            dest.writeInt(useGamepad ? 1 : 0);
            dest.writeString(appilId);
            dest.writeString(regionId);
            dest.writeInt(initWinSize);
            dest.writeString(touchOperateMode);
        }

        public static final Creator<EnterAppliInfo.Config> CREATOR = new Creator<EnterAppliInfo.Config>() {
            @Override
            public EnterAppliInfo.Config createFromParcel(Parcel source) {
                EnterAppliInfo.Config params = new EnterAppliInfo.Config();
                params.taskId = source.readString();
                params.appServer = source.readString();
                params.appPort = source.readInt();
                params.fps = source.readInt();
                params.bitrateKbps = source.readInt();
                params.preferPubOutIp = source.readString();
                params.noOperationTimeout = source.readInt();
                params.wsProxy = source.readInt();
                params.useSecurityProtocol = source.readInt() != 0;
                params.webServerIp = source.readString();
                params.webServerPort = source.readInt();
                params.wm = source.readInt();

                params.playerMode = source.readInt();
                params.userType = source.readInt();
                params.nickname = source.readString();
                params.roomCode = source.readString();
                params.bgColor = source.readString();
                params.useGamepad = source.readInt() != 0;
                params.appilId = source.readString();
                params.regionId = source.readString();
                params.initWinSize = source.readInt();
                params.touchOperateMode = source.readString();
                return params;
            }

            @Override
            public EnterAppliInfo.Config[] newArray(int size) {
                return new EnterAppliInfo.Config[size];
            }
        };
    }

    /**
     * codeRate
     */
    private int mCodeRate = DEFAULT_CODERATE;
    /**
     * frame rate
     */
    private int mFrameRate = 30;
    /**
     * player's mac address
     */
    private String mMacAddress = "";
    /**
     * Replaced whenever getEnterAppliInfo receives a non-null callback, so a later call without a
     * callback reports to the last one given.
     */
    private Callback mCallback;

    // 播放器模式
    private int mPlayerMode = PLAYER_MODE_NORMAL;
    // 用户类型
    private int mUserType = USER_TYPE_PLAYER;
    //房间号
    private String mRoomCode = "";
    //任务id
    private String mTaskId = "";
    // 用户昵称
    private String mNickName = "";

    /**
     * The region this object sends as the regionId query parameter, and only when it is non-empty.
     * It is separate from the regionId the server returns in Config.
     */
    private String regionId = "";


    public EnterAppliInfo(EnterAppliInfo.Callback callback, String macaddr) {
        mCallback = callback;
        mMacAddress = macaddr;
    }

    /**
     * Leaves the MAC address empty, so clientMac is sent with an empty value.
     */
    public EnterAppliInfo(EnterAppliInfo.Callback callback) {
        mCallback = callback;
    }

    /**
     * Leaves mCallback null, so results reach a callback only if one is passed to enterApp or
     * getEnterAppliInfo.
     */
    public EnterAppliInfo(String macaddr) {
        mMacAddress = macaddr;
    }

    /**
     * Non-positive values are logged and ignored, so the previous rate stays. For example,
     * setCodeRate(0) on a new instance leaves 4000.
     */
    public void setCodeRate(int codeRate) {
        if (codeRate > 0) {
            mCodeRate = codeRate;
        } else {
            Log.w(TAG, "coderate must positive");
        }
    }

    /**
     * Follows the same rule as setCodeRate, so setFrameRate(-1) keeps the current value, which is
     * 30 on a new instance.
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0) {
            mFrameRate = frameRate;
        } else {
            Log.w(TAG, "frame rate must positve");
        }
    }

    // 设置播放器模式
    public void setPlayerMode(int playerMode) {
        // There is no range check, so any int is sent as the playerMode query parameter. The
        // constants above define 0, 1 and 2.
        mPlayerMode = playerMode;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }


    // 设置用户类型
    public void setUserType(int userType) {
        mUserType = userType;
    }

    // 设置用户昵称
    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public void setRoomCode(String roomCode) {
        this.mRoomCode = roomCode;
    }

    public void setTaskId(String mTaskId) {
        this.mTaskId = mTaskId;
    }

    /**
     * The rates are applied first so that onResponse can read them from the fields. The setters
     * skip invalid rates, but the request is sent anyway.
     */
    public void enterApp(AppListItem item, int codeRete, int frameRate) {
        setCodeRate(codeRete);
        setFrameRate(frameRate);
        enterApp(item);
    }

    public void enterApp(AppListItem item) {
        // Passes a null callback, so the callback stored by a constructor or by an earlier call
        // receives the result.
        getEnterAppliInfo(item.getAppliId(), null);
    }

    public void enterApp(AppListItem item, EnterAppliInfo.Callback callback) {
        getEnterAppliInfo(item.getAppliId(), callback);
    }

    public void getEnterAppliInfo(String appid, EnterAppliInfo.Callback callback) {
        // A non-null callback replaces the stored one for this response and for all later ones.
        if (callback != null) {
            mCallback = callback;
        }
        // Without SDK authorisation no request is made, and onFail is called at once on the
        // caller's thread.
        if (!CloudlarkManager.isSdkAuthSuccess()) {
            String str = "LarkSDK授权失败";
            Log.e(TAG,str);
            if(mCallback != null){
                mCallback.onFail(str);
            }
            return;
        }

        HttpUrl.Builder b = getServerUrl().getBuilder();
        // Returns without a request and without calling any callback.
        if (b == null) {
            return;
        }
        // appliId, clientMac, playerMode and userType are always sent. regionId, nickname,
        // roomCode and taskId are added only when non-null and non-empty. For example, player mode
        // 1 with no nickname gives playerMode=1&userType=1 and no nickname parameter.
        b.addPathSegments(METHOD_GET_ENTER_APPLIINFO)
                .addQueryParameter("appliId", appid)
                .addQueryParameter("clientMac", mMacAddress)
                .addQueryParameter("playerMode", String.valueOf(mPlayerMode))
                .addQueryParameter("userType", String.valueOf(mUserType));

        if (regionId != null && !regionId.isEmpty()) {
            b.addQueryParameter("regionId", regionId);
        }
        if (mNickName != null && !mNickName.isEmpty()) {
            b.addQueryParameter("nickname", mNickName);
        }
        if (mRoomCode != null && !mRoomCode.isEmpty()){
            b.addQueryParameter("roomCode", mRoomCode);
        }
        if(mTaskId != null && !mTaskId.isEmpty()){
            b.addQueryParameter("taskId", mTaskId);
        }
        Util.useAppKey(b);
        Log.d(TAG, "enter appli url" + b.build());
        get(b.build(), METHOD_GET_ENTER_APPLIINFO, null, false);

    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network-level failure, so the exception message goes to onFail.
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status reports the code, e.g. a 404 gives "/appli/getStartInfo http request
        // failed 404".
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail("/appli/getStartInfo http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody res = response.body();
        String localBody = "";
        // A missing body ends the call with no callback.
        if (res == null) {
            return;
        }
        localBody = res.string();
        Result apiResponse = null;
        try {
            apiResponse = Result.fromJsonString(localBody);
            // Parsing happens at two levels: first the outer Result envelope, then its result
            // string as a JSON object. A bad envelope is caught by the outer handler, which logs
            // the body. A bad inner object is caught by the inner handler.
            if (apiResponse.getCode() == Result.RESPONSE_OK) {
                String result = apiResponse.getResult();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // renderServerIp, appliId and taskId are read with getString, so all three are
                    // required. If any is absent, the resulting JSONException goes to onFail and
                    // no Config is built. The opt reads give 0 or an empty string when a key is
                    // missing.
                    String appServer = jsonObject.getString("renderServerIp");
                    int appPort = jsonObject.optInt("renderServerPort");
                    String appliId = jsonObject.getString("appliId");
                    String regionId = jsonObject.optString("regionId");
                    String taskId = jsonObject.getString("taskId");
                    int initWinSize = jsonObject.optInt("initWinSize");
                    String preferPubOutIp = jsonObject.optString("preferPublicIp");
                    // These two values may come as strings, so a value such as "300" becomes 300;
                    // a missing one gives 0.
                    int noOperationTimeout = jsonObject.optInt("noOperationTimeout");
                    int wsProxy = jsonObject.optInt("wsProxy");

                    // 解析播放器模式配置
                    int playerMode = jsonObject.optInt("playerMode", PLAYER_MODE_NORMAL);
                    int userType = jsonObject.optInt("userType", USER_TYPE_PLAYER);
                    String roomCode = jsonObject.optString("roomCode", "");
                    // When bgColor is absent it defaults to "000", which becomes "#000" below.
                    String bgColor = jsonObject.optString("bgColor", "000");
                    // Only the integer 1 turns the gamepad on; 0, 2 or a missing value all give
                    // false.
                    boolean useGamepad = jsonObject.optInt("useGamepad", 0) == 1;
                    String touchScreenMode = jsonObject.optString("touchOperateMode", TOUCH_OPERATE_MODE_MOUSE);

                    EnterAppliInfo.Config params = new EnterAppliInfo.Config();
                    params.appServer = appServer;
                    params.appPort = appPort;
                    params.taskId = taskId;
                    params.preferPubOutIp = preferPubOutIp;
                    // The rates come from this request object, not from the server, so setCodeRate
                    // and setFrameRate have to be called before the response arrives.
                    params.fps = mFrameRate;
                    params.bitrateKbps = mCodeRate;
                    params.noOperationTimeout = noOperationTimeout;
                    params.wsProxy = wsProxy;

                    // 设置播放器模式相关字段
                    params.playerMode = playerMode;
                    params.userType = userType;
                    params.nickname = mNickName;
                    // The literal text "null" is treated as no room code and stored as an empty
                    // string.
                    params.roomCode = roomCode.equals("null") ? "" : roomCode;
                    // A colour gets a '#' prefix, so "ffffff" becomes "#ffffff", while an empty
                    // string stays empty.
                    params.bgColor = bgColor.isEmpty() ? "" : "#" + bgColor;
                    // The web server's host, port and protocol come from Base's configured server
                    // URL, not from the response.
                    HttpUrl serverUrl = Base.getServerUrl().getUrl();
                    params.webServerIp = serverUrl.host();
                    params.webServerPort = serverUrl.port();
                    params.useSecurityProtocol = Base.getServerUrl().useSecurityProtocol();
                    params.useGamepad = useGamepad;
                    // appliId and regionId here are the values the server returned, not the ones
                    // this object sent.
                    params.appilId = appliId;
                    params.regionId = regionId;
                    params.touchOperateMode = touchScreenMode;
                    params.initWinSize = initWinSize;

                    if (mCallback != null) {
                        mCallback.onSuccess(params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onFail(e.getMessage());
                    }

                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(apiResponse.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + localBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    // 触摸操作模式常量
    public static final String TOUCH_OPERATE_MODE_TOUCHSCREEN = "touchScreen";
    public static final String TOUCH_OPERATE_MODE_MOUSE = "mouse";
}

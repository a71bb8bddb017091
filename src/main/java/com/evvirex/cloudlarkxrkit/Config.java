/*
 * Holds the streaming settings (eye distance, room height, server address, transport, codec flags,
 * bitrate and resolution scale) as public mutable fields, starting from the constants. saveToCache
 * and readFromCache copy every field to and from the private "g_config" SharedPreferences, and a
 * missing key falls back to its constant. Quick-config levels change several codec and network
 * fields together: QuickConfigWithDefaulSetup maps a level to one of three preset groups and
 * QuickConfig copies that group in. Manual, Auto and unknown levels store only the level number.
 * Applying a preset never persists anything, so callers must call saveToCache themselves.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

public final class Config {

    public static final float LK_CONFIG_DEFAULT_IPD = 0.064F; /* 0.064 m */
    public static final float LK_CONFIG_DEFAULT_ROOM_HEIGHT = 0.0F;

    public static final boolean DEFAULT_VIBRATOR = true;

    /**
     * Integer codes for the transport that streamType holds; the default below is KCP (3).
     */
    public static final int larkStreamType_UDP = 0;
    public static final int larkStreamType_TCP = 1;
    public static final int larkStreamType_THROTTLED_UDP = 2;
    public static final int larkStreamType_KCP = 3;

    // from low to high;
    public static final int QuickConfigLevel_Manual = 0;
    /**
     * Manual and Auto have no preset behind them; only Fast, Normal and Extreme carry settings.
     */
    public static final int QuickConfigLevel_Auto = 1;
    public static final int QuickConfigLevel_Fast = 2;
    public static final int QuickConfigLevel_Normal = 3;
    public static final int QuickConfigLevel_Extreme = 4;

    /**
     * These defaults match the Normal preset exactly (scale 1.0, bitrate 40000, KCP, H265 off,
     * 10-bit on, FEC reporting off). A fresh Config therefore equals one after
     * QuickConfigWithDefaulSetup(QuickConfigLevel_Normal).
     */
    public static final int DEFAULT_QUICK_CONFIG_LEVEL = QuickConfigLevel_Normal;
    public static final float DEFAULT_RESOLUTION_SCALE = 1.0f;

    public static final int LK_CONFIG_DEFAULT_BITRATE = 40000;
    public static final boolean DEFAULT_USE_FOVEATED_RENDERING = true;

    public static final int LK_CONFIG_DEFAULT_STREAM_TYPE = larkStreamType_KCP;
    public static final boolean LK_CONFIG_DEFAULT_USE_H265 = false;
    public static final boolean LK_CONFIG_DEFAULT_USE_10BIT_ENCODER = true;
    public static final boolean LK_CONFIG_DEFAULT_REPORT_FEC_FAILED = false;

    public static final String DEFAULT_SERVER_IP = "";
    /**
     * Used when the key is absent; the default server IP is empty, so a usable address has to come
     * from a saved or assigned value.
     */
    public static final int DEFAULT_SERVER_PORT = 8181;
    public static final boolean DEFAULT_USE_ARQ = true;

    public float ipd = LK_CONFIG_DEFAULT_IPD;
    public float roomHeight = LK_CONFIG_DEFAULT_ROOM_HEIGHT;
    public boolean vibrator = DEFAULT_VIBRATOR;
    public String serverIp = DEFAULT_SERVER_IP;
    public int serverPort = DEFAULT_SERVER_PORT;
    public boolean useArq = DEFAULT_USE_ARQ;
    public int quickConfigLevel = DEFAULT_QUICK_CONFIG_LEVEL;
    public float resulutionScale = DEFAULT_RESOLUTION_SCALE;
    public int biteRate = LK_CONFIG_DEFAULT_BITRATE;
    public boolean useFovRendering = DEFAULT_USE_FOVEATED_RENDERING;
    public int streamType = LK_CONFIG_DEFAULT_STREAM_TYPE;
    public boolean useH265 = LK_CONFIG_DEFAULT_USE_H265;
    public boolean use10BitEncoder = LK_CONFIG_DEFAULT_USE_10BIT_ENCODER;
    public boolean reportFecFailed = LK_CONFIG_DEFAULT_REPORT_FEC_FAILED;

    /**
     * Several stored keys differ from the field names: biteRate is stored as "coderate", useArq as
     * "userArq" and useFovRendering as "useFovRending". Any new field therefore needs the same key
     * written here and read in readFromCache. apply updates the in-memory preferences at once and
     * writes to disk in the background, so an immediate readFromCache in the same process sees the
     * new values.
     */
    public static void saveToCache(Context context, Config config) {
        SharedPreferences sp = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("ipd", config.ipd);
        editor.putFloat("roomHeight", config.roomHeight);
        editor.putBoolean("vibrator", config.vibrator);
        editor.putString("serverIP", config.serverIp);
        editor.putInt("serverPort", config.serverPort);
        editor.putBoolean("userArq", config.useArq);
        editor.putInt("quickConfigLevel", config.quickConfigLevel);
        editor.putFloat("resolutionScale", config.resulutionScale);
        editor.putInt("coderate", config.biteRate);
        editor.putBoolean("useFovRending", config.useFovRendering);

        editor.putInt("streamType", config.streamType);
        editor.putBoolean("useH265", config.useH265);
        editor.putBoolean("use10bitEncode", config.use10BitEncoder);
        editor.putBoolean("reportFecFailed", config.reportFecFailed);
        editor.apply();
    }

    /**
     * Each getter returns its constant when the key is missing. A value stored with a different
     * type makes the getter throw ClassCastException, which the catch absorbs, so fields read
     * before the failure keep their stored values and the rest keep their defaults.
     */
    public static Config readFromCache(Context context) {
        Config config = new Config();
        try {
            SharedPreferences sp = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
            config.ipd = sp.getFloat("ipd", LK_CONFIG_DEFAULT_IPD);
            config.roomHeight = sp.getFloat("roomHeight", LK_CONFIG_DEFAULT_ROOM_HEIGHT);
            config.biteRate = sp.getInt("coderate", LK_CONFIG_DEFAULT_BITRATE);
            config.vibrator = sp.getBoolean("vibrator", DEFAULT_VIBRATOR);
            config.serverIp = sp.getString("serverIP", DEFAULT_SERVER_IP);
            config.serverPort = sp.getInt("serverPort", DEFAULT_SERVER_PORT);
            config.useArq = sp.getBoolean("userArq", DEFAULT_USE_ARQ);
            config.quickConfigLevel = sp.getInt("quickConfigLevel", DEFAULT_QUICK_CONFIG_LEVEL);
            config.resulutionScale = sp.getFloat("resolutionScale", DEFAULT_RESOLUTION_SCALE);
            config.biteRate = sp.getInt("coderate", LK_CONFIG_DEFAULT_BITRATE);
            config.useFovRendering = sp.getBoolean("useFovRending", DEFAULT_USE_FOVEATED_RENDERING);

            config.streamType = sp.getInt("streamType", LK_CONFIG_DEFAULT_STREAM_TYPE);
            config.useH265 = sp.getBoolean("useH265", LK_CONFIG_DEFAULT_USE_H265);
            config.use10BitEncoder = sp.getBoolean("use10bitEncode", LK_CONFIG_DEFAULT_USE_10BIT_ENCODER);
            config.reportFecFailed = sp.getBoolean("reportFecFailed", LK_CONFIG_DEFAULT_REPORT_FEC_FAILED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * One preset bundle of the fields that a quick-config level changes together.
     */
    static public class QuickConfigGroup {
        public int level;
        public float resolutionScale;
        public int bitRate;
        public int streamType;
        public boolean useH265;
        public boolean use10BitEncoder;
        public boolean reportFecFailed;

        public QuickConfigGroup(int level, float resolutionScale, int bitRate, int streamType, boolean useFovRendering, boolean useH265, boolean use10BitEncoder, boolean reportFecFailed) {
            this.level = level;
            this.resolutionScale = resolutionScale;
            this.bitRate = bitRate;
            this.streamType = streamType;
            this.useH265 = useH265;
            this.use10BitEncoder = use10BitEncoder;
            this.reportFecFailed = reportFecFailed;
        }
    }

    /**
     * Fast preset: scale 0.9, bitrate 20000, UDP, H265 on, 10-bit off, FEC-failure reporting on.
     * These preset fields are static and not final, so reassigning one changes what every later
     * QuickConfigWithDefaulSetup applies.
     */
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_FAST
            = new QuickConfigGroup(QuickConfigLevel_Fast, 0.9f, 20000, larkStreamType_UDP, true, true, false, true);
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_NORMAL
            = new QuickConfigGroup(QuickConfigLevel_Normal, 1.0f, 40000, larkStreamType_KCP, true, false, true, false);
    /**
     * Extreme keeps Normal's codec and transport choices and raises only the bitrate, from 40000
     * to 60000.
     */
    public static QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_EXTREME
            = new QuickConfigGroup(QuickConfigLevel_Extreme, 1.0f, 60000, larkStreamType_KCP, true, false, true, false);

    /**
     * Copies every field of the group into this config, and always sets foveated rendering to true
     * whatever the group holds.
     */
    public void QuickConfig(QuickConfigGroup group) {
        quickConfigLevel = group.level;
        resulutionScale = group.resolutionScale;
        biteRate = group.bitRate;
        streamType = group.streamType;
        useFovRendering = true;
        useH265 = group.useH265;
        use10BitEncoder = group.use10BitEncoder;
        reportFecFailed = group.reportFecFailed;
    }

    /**
     * Example: level 2 selects the Fast group, which leaves biteRate 20000, streamType 0 and
     * resulutionScale 0.9. Levels 0 and 1, or any value outside 0 to 4, only set quickConfigLevel
     * and leave the other fields as they were.
     */
    public void QuickConfigWithDefaulSetup(int level) {
        switch (level) {
            case QuickConfigLevel_Fast:
            {
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_FAST);
                break;
            }
            case QuickConfigLevel_Normal:
            {
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_NORMAL);
                break;
            }
            case QuickConfigLevel_Extreme:
            {
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_EXTREME);
                break;
            }
            case QuickConfigLevel_Manual:
            case QuickConfigLevel_Auto:
            default:
            {
                quickConfigLevel = level;
                break;
            }
        }
    }
}

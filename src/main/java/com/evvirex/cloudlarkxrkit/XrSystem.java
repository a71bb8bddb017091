/*
 * Collects device identity, storage, memory and battery figures on Android and hands them to the
 * lark_xr native library, which then holds the live configuration. init must run first. It
 * classifies the headset from the device name, chooses an identifier, loads the cached Config and
 * pushes it to native code, registers helper Java objects, loads the loading-screen bitmaps and
 * starts a daemon timer. The timer re-reports memory and battery every five seconds. onPause and
 * onDestroy pull the current Config back from native code, cache it and stop the timer, and
 * onResume restarts it. Static fields hold the loading-screen bitmaps, the scales and the last
 * known Config, shared by all instances.
 */
package com.evvirex.cloudlarkxrkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class XrSystem {
    static {
        // The library loads when the class is first initialized, so every native method below is
        // bound before any instance exists; if the library cannot be found, that first use of the
        // class fails.
        System.loadLibrary("lark_xr");
    }

    public static String TAG = XrSystem.class.getSimpleName();
    /**
     * System-type codes; getSysType and init always use the headset value.
     */
    public final static int VRSYS_TTYPE_ANDROID_VR_HEADSET = 0;
    public final static int VRSYS_MOBILE = 1;
    public final static int VRSYS_OTHER = 2;

    /**
     * Distinct platform codes passed to native code; init's name matching produces only some of
     * them, and the rest are known only to getPlatformTypeString.
     */
    public final static int PLATFORM_HTC_FOCUS = 0;
    public final static int PLATFORM_HTC_FOCUS_PLUS = 1;
    public final static int PLATFORM_PICO_NEO = 2;
    public final static int PLATFORM_PICO_NEO_2 = 3;
    public final static int PLATFORM_PICO_NEO_3 = 4;
    public final static int PLATFORM_PICO_G2 = 5;
    public final static int PLATFORM_PICO_G2_4k = 6;
    public final static int PLATFORM_PICO_GOBLIN = 7;
    public final static int PLATFORM_DPVR_P1 = 8;
    public final static int PLATFORM_Oculus_Quest = 9;   //oculus quest
    public final static int PLATFORM_Oculus_Quest_2 = 10;//oculus quest 2

    /**
     * Fallback platform used when the device name matches none of the name constants below.
     */
    public final static  int PLATFORM_GENERAL_WAVE = 1000;
    public final static int SDK_HTC_WAVE = 0;
    public final static int SDK_OCULUS = 1;
    public final static int SDK_PICO = 2;
    /**
     * Also the default SDK code that init sets before name matching.
     */
    public final static int SDK_GOOGLE_CARDBOARD = 1000;

    /**
     * init compares Utils.getDeviceName() against these with exact, case-sensitive equals, and not
     * every name here has a branch there.
     */
    public final static String PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS = "HTC Vive Focus Plus";
    public final static String PLATFORM_DEVICE_NAME_PICO_NEO = "Pico Neo";
    public final static String PLATFORM_DEVICE_NAME_PICO_NEO_2 = "Pico Neo 2";
    public final static String PLATFORM_DEVICE_NAME_PICO_NEO_3 = "Pico Neo 3";
    public final static String PLATFORM_DEVICE_NAME_PICO_G2 = "Pico G2";
    public final static String PLATFORM_DEVICE_NAME_PICO_G2_4K = "Pico G2 4K";
    public final static String PLATFORM_DEVICE_NAME_PICO_GOBLIN = "Pico Goblin";
    public final static String PLATFORM_DEVICE_NAME_OCULUSE_QUEST = "Oculus Quest";


    public String deviceName = "";
    /**
     * These defaults hold only until init overwrites them.
     */
    public int platFormType = PLATFORM_GENERAL_WAVE;
    public int headSetSdkVersion = SDK_GOOGLE_CARDBOARD; // 标明头盔所使用的 SDK 类型
    public String macAddress = "";
    public String sdkVersion = "";
    public String serverVersion = "";
    public Context context;
    public boolean inited = false;
    public VrThread vrThread;

    /**
     * Storage figures in megabytes (bytes shifted right by 20), filled by init and passed once to
     * initNative.
     */
    public long romTotal = 0;
    public long romUsed = 0;
    public long sdCardTotal = 0;
    public long sdCardUsed = 0;
    /**
     * Non-null exactly while monitoring runs; startMonitorTimer uses it to avoid scheduling twice.
     */
    public Timer monitorTimer = null;
    /**
     * Static, so a bitmap set through setLoadingBgBitmap before init survives and stops init from
     * decoding the bundled assets.
     */
    public static Bitmap bgBitmap = null;
    public static Bitmap logoBitmap = null;
    /**
     * Holds a default Config until init replaces it with the cached one; saveConfig later replaces
     * it with the values read from native code.
     */
    public static Config config = new Config();
    public static float loadingCenterScale = 0.4f;
    public static float loadingFooterScale = 1.0f;


    /**
     * Has effect over the bundled image only if called before init; because the asset branch is
     * then skipped, logoBitmap keeps whatever value it already had.
     */
    public static void setLoadingBgBitmap(Bitmap bitmap) {
        XrSystem.bgBitmap = bitmap;
    }

    public static Bitmap getBgBitmap() {
        return bgBitmap;
    }

    public static Bitmap getLogoBitmap() {
        return logoBitmap;
    }


    public static Config getConfig() {
        return config;
    }

    public static float getLoadingCenterScale() {
        return loadingCenterScale;
    }

    public static void setLoadingCenterScale(float loadingCenterScale) {
        XrSystem.loadingCenterScale = loadingCenterScale;
    }

    public static float getLoadingFooterScale() {
        return loadingFooterScale;
    }

    public static void setLoadingFooterScale(float loadingFooterScale) {
        XrSystem.loadingFooterScale = loadingFooterScale;
    }

    private static native void nativeInitSystemInfo(String osName, String sdkVersion, String osVersion, String deviceModel);

    /**
     * Static forwarders through which the timer's anonymous task reaches this instance's private
     * native methods.
     */
    public static void updateMemoryInfo(XrSystem system, long total, long used) {
        system.nativeSetDeviceMemoryInfo(total, used);
    }

    public static void updateBatteryLevel(XrSystem system, int level) {
        system.nativeSetSystemBatteryLevel(level);
    }

    private native void nativeSetSystemBatteryLevel(int level);

    private native void nativeSetDeviceMemoryInfo(long total, long used);

    /**
     * The Timer is a daemon thread, so it does not keep the process alive. schedule gives
     * fixed-delay runs: the first after 1 s, then 5 s after each previous run. The task runs on
     * the timer thread, not the caller's.
     */
    public final void startMonitorTimer() {
        if (monitorTimer == null) {
            this.monitorTimer = new Timer("VR_SystemTimer", true);
            this.monitorTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads context, so this is valid only after init has set it.
                    ActivityManager.MemoryInfo info = Utils.getMemoryInfo(context);
                    // Two 10-bit shifts turn bytes into megabytes: 8589934592 >> 10 >> 10 = 8192.
                    long total = info.totalMem >> 10 >> 10;
                    long used = total - (info.availMem >> 10 >> 10);
                    Log.v(TAG, "system mem total " + total + "mb memUsed " + used);
                    XrSystem.updateMemoryInfo(XrSystem.this, total, used);

                    BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage, 0 to
                    // 100.
                    int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    XrSystem.updateBatteryLevel(XrSystem.this, currentLevel);
                    Log.d(TAG, "current battery level " + currentLevel);
                }
            }, 1000, 5000);
        }
    }

    public boolean getInited() {
        return inited;
    }

    public int getSysType() {
        return VRSYS_TTYPE_ANDROID_VR_HEADSET;
    }

    public int getPlatFormType() {
        return platFormType;
    }

    public int getHeadSetSdkVersion() { return headSetSdkVersion; }

    public String getDeviceName() { return deviceName; }

    public String getMacAddress() {
        return macAddress;
    }

    private native void initNative(
            int sysType,
            int platFormType,
            int headSetSdkVersion,
            String deviceName,
            String macAddress,
            String sdkVersion,
            String serverVersion,
            long romTotal,
            long romUsed,
            long sdCardTotal,
            long sdCardUsed,
            String path
    );

    /**
     * Passing null makes init derive the identifier itself.
     */
    public void init(Context context) {
        init(context, null);
    }

    /**
     * Must run before startMonitorTimer, saveConfig, onPause or onDestroy, since they all use
     * context.
     */
    public void init(Context context, String mac) {
        this.context = context;
        // Reset so that a repeated init starts from the default SDK before name matching.
        headSetSdkVersion = SDK_GOOGLE_CARDBOARD;

        this.deviceName = Utils.getDeviceName();
        Log.v(TAG, "device name " + deviceName
                        + " MANUFACTURER " + Build.MANUFACTURER
                        + "\r\n" + " MODEL "     + Build.MODEL
                        + "\r\n" + " BRAND "     + Build.BRAND
                        + "\r\n" + " BOARD "     + Build.BOARD
                        + "\r\n" + " DEVICE "    + Build.DEVICE
                        + "\r\n" + " USER "      + Build.USER
                        + "\r\n" + " ID "        + Build.ID
                        + "\r\n" + " DISPLAY "   + Build.DISPLAY
                        + "\r\n" + " BOOTLOADER "+ Build.BOOTLOADER
                        + "\r\n" + " PRODUCT "   + Build.PRODUCT
                        + "\r\n" + " HOST "      + Build.HOST
                        + "\r\n" + " TAGS "      + Build.TAGS
                        + "\r\n" + " FINGERPRINT " + Build.FINGERPRINT
                        + "\r\n" + " HARDWARE "   + Build.HARDWARE
        );

        // The first exact match wins, and each branch sets both the platform and SDK codes; an
        // unmatched name leaves the general platform with the Cardboard SDK code.
        if (deviceName.equals(PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS)) {
            platFormType = PLATFORM_HTC_FOCUS_PLUS;

            headSetSdkVersion = SDK_HTC_WAVE;

        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_G2_4K)) {
            platFormType = PLATFORM_PICO_G2_4k;

            headSetSdkVersion = SDK_HTC_WAVE;

        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO)) {
            platFormType = PLATFORM_PICO_NEO;
            headSetSdkVersion = SDK_PICO;

        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_2)) {
            platFormType = PLATFORM_PICO_NEO_2;
            headSetSdkVersion = SDK_PICO;

        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_3)) {
            platFormType = PLATFORM_PICO_NEO_3;
            headSetSdkVersion = SDK_PICO;

        }else if(deviceName.equals(PLATFORM_DEVICE_NAME_OCULUSE_QUEST)) {
            platFormType = PLATFORM_Oculus_Quest;
            headSetSdkVersion = SDK_OCULUS;
        } else {
            platFormType = PLATFORM_GENERAL_WAVE;

        }

        // A non-empty caller value is used as is. Otherwise the two platform codes below get
        // UniqueIDUtils.getUniqueID and every other platform gets Utils.getLocalMacAddress.
        if (mac == null || mac.isEmpty()) {
            if (platFormType == PLATFORM_PICO_NEO_2
                    || platFormType == PLATFORM_PICO_NEO_3) {
                macAddress = UniqueIDUtils.getUniqueID(context);
            } else {
                macAddress = Utils.getLocalMacAddress(context);
            }
        } else {
            macAddress = mac;
        }

        sdkVersion = "3.2.2.0";

        serverVersion = Utils.getSupportedCloudLarkServerVersion();

        // The return value is discarded.
        Utils.getTotalInternalMemorySize();
        // Index 0 is treated as total bytes and index 1 as free bytes, so used = total − free in
        // megabytes; for example, 65536 MB total and 40960 MB free give 24576 MB used.
        long[] memSize = Utils.getRomMemroy();
        long[] sdCard = Utils.getSDCardMemory();
        romTotal = (memSize[0]  >> 10) >> 10;
        romUsed = romTotal - ((memSize[1]  >> 10) >> 10);
        sdCardTotal = (sdCard[0] >> 10) >> 10;
        sdCardUsed = sdCardTotal - ((sdCard[1] >> 10) >> 10);

        // Set before the native configuration and registration steps, so getInited already reports
        // true while the rest of init runs.
        inited = true;
        Log.d(TAG, string());
        // The cached Config reaches native code through nativeSetConfig before initNative, and the
        // static field is updated to the same object.
        Config config = Config.readFromCache(context);

        Log.d(TAG, "config cache ipd " + config.ipd +
                " roomheight " + config.roomHeight +
                " coderate " + config.biteRate +
                " path " + context.getFilesDir().getAbsolutePath() +
                " use fov rendering" + config.useFovRendering);
        nativeSetConfig(config);
        XrSystem.config = config;
                initNative(VRSYS_TTYPE_ANDROID_VR_HEADSET,
                platFormType,
                headSetSdkVersion,
                deviceName,
                macAddress,
                sdkVersion,
                serverVersion,
                romTotal,
                romUsed,
                sdCardTotal,
                sdCardUsed,
                context.getFilesDir().getAbsolutePath());
        // Each init creates a new VrThread and hands it to native code together with new EglUtils
        // and SurfaceViewWraper objects and this instance.
        vrThread = new VrThread();
        nativeRegistJavaObject(new EglUtils(), new SurfaceViewWraper(), vrThread,this);

        // Initial reading, so native code has a battery level before the timer's first run one
        // second later.
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        nativeSetSystemBatteryLevel(currentLevel);
        Log.d(TAG, "current battery level " + currentLevel);

        // If either asset fails to open, the IOException is only logged; when the background
        // decodes but the logo fails, bgBitmap stays set and logoBitmap stays as it was.
        if (bgBitmap == null) {
            try {
                AssetManager assets = context.getAssets();
                InputStream bg = assets.open("textures/bg.jpg");
                bgBitmap = BitmapFactory.decodeStream(bg);
                bg.close();
                Log.d(TAG, "bit map decode stream success " + bgBitmap.getWidth() + " " + bgBitmap.getHeight());
                InputStream logo = assets.open("textures/web_client_loading_img_2.png");
                logoBitmap = BitmapFactory.decodeStream(logo);
                logo.close();
            } catch (IOException e) {
                Log.d(TAG, "bit map decode stream failed " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // Sends OS name, SDK string, OS version and "manufacturer model"; the OS version is built
        // as "Android " plus Build.VERSION.RELEASE, for example "Android 11".
        nativeInitSystemInfo("Android",
                "3.2.2.0",
                "Android " + Build.VERSION.RELEASE,
                Build.MANUFACTURER + " " + Build.MODEL);
        // Monitoring begins only after all native setup above has finished.
        startMonitorTimer();
        Log.d(TAG, "xrsystem init finished");
    }

    /**
     * Does nothing if the timer is still running, because startMonitorTimer checks monitorTimer.
     */
    public void onResume() {
        startMonitorTimer();
    }

    /**
     * Saves before stopping. A cancelled java.util.Timer cannot schedule again, so the field is
     * nulled to let startMonitorTimer create a new one.
     */
    public void onPause() {
        saveConfig();
        if (monitorTimer != null) {
            monitorTimer.cancel();
            monitorTimer = null;
        }
    }

    /**
     * Same save-and-stop as onPause, and it also quits vrThread if init created one.
     */
    public void onDestroy() {
        saveConfig();
        if (monitorTimer != null) {
            monitorTimer.cancel();
            monitorTimer = null;
        }
        if (vrThread != null) {
            vrThread.quit();
        }
    }

    /**
     * Maps system-type codes to the fixed labels used by string(); unknown codes get a default
     * label.
     */
    public String getSysTypeString(int sysType) {
        switch (sysType) {
            case VRSYS_TTYPE_ANDROID_VR_HEADSET:
                return "一体机";
            case VRSYS_MOBILE:
                return "手机";
            case VRSYS_OTHER:
                return "其他";
            default:
                return "未知系统";
        }
    }

    /**
     * Only some platform codes have labels here; the others, including some that init can assign,
     * fall through to the default label.
     */
    public String getPlatformTypeString(int platformType) {
        String platformName;
        switch (platformType) {
            case PLATFORM_HTC_FOCUS:
                platformName = "HTC FOCUS";
                break;
            case PLATFORM_HTC_FOCUS_PLUS:
                platformName = "FOCUS PLUS";
                break;
            case PLATFORM_PICO_NEO:
                platformName = "PICO NEO";
                break;
            case PLATFORM_PICO_NEO_2:
                platformName = "PICO NEO 2";
                break;
            case PLATFORM_PICO_G2_4k:
                platformName = "PICO G2 4k";
                break;
            case PLATFORM_DPVR_P1:
                platformName = "DPVR P1";
                break;
            case PLATFORM_GENERAL_WAVE:
                platformName = "GENERAL WAVE";
                break;
            default:
                platformName = "未知平台";
                break;
        }
        return platformName;
    }

    /**
     * The default case covers any code other than the four SDK constants.
     */
    public String getSdkVersionString(int sdk){
        String sdkString;
        switch (sdk){
            case SDK_HTC_WAVE:
                 sdkString = "HTC WAVE SDK";
                break;
            case SDK_OCULUS:
                 sdkString = "OCULUS SDK";
                 break;
            case SDK_PICO:
                 sdkString = "PICO SDK";
                 break;
            case SDK_GOOGLE_CARDBOARD:
                sdkString = "GOOGLE CARDBOARD";
                break;
            default:
                 sdkString = "未知 SDK";
                 break;
        }
        return  sdkString;
    }

    /**
     * Builds a log summary from the current fields, so it reflects init's results only after init
     * has assigned them.
     */
    public String string() {
        return String.format("VR 系统信息:\r\n" +
                        "系统类型:%s\r\n" +
                        "平台类型: %s\r\n" +
                        "头盔 SDK 类型：%s\r\n" +
                        "设备名称：%s\r\n" +
                        "Mac地址:%s\r\n" +
                        "SdkVersion: %s\r\n" +
                        "支持的服务端版本：%s\r\n", getSysTypeString(VRSYS_TTYPE_ANDROID_VR_HEADSET),
                getPlatformTypeString(platFormType),
                getSdkVersionString(headSetSdkVersion),
                deviceName,
                macAddress,
                sdkVersion,
                serverVersion);
    }

    /**
     * Native code is the source of truth here. A fresh Config is filled by nativeReadConfig,
     * written to the cache and made the static config, so values changed natively since init
     * survive a restart.
     */
    public void saveConfig() {
        Config _config = new Config();
        nativeReadConfig(_config);
        Log.d(TAG, "SaveConfig ipd " + _config.ipd
                + " roomheight " + _config.roomHeight
                + " coderate " + _config.biteRate
                + " serverIp " + _config.serverIp
                + " serverPort " + _config.serverPort);
        Config.saveToCache(context, _config);
        XrSystem.config = _config;
    }

    /**
     * nativeSetConfig pushes a Config's values into native code; nativeReadConfig fills the fields
     * of the object passed to it.
     */
    private native void nativeSetConfig(Config config);
    private native void nativeReadConfig(Config config);
    //jni
    private native void nativeRegistJavaObject(EglUtils eglUtils, SurfaceViewWraper surface, VrThread thread, XrSystem SysObject);
}

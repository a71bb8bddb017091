/*
 * Holds one shared record of app type, app key, app secret and current locale for the process. The
 * init overloads either read the key and secret back from two text files in the app data
 * directory, or first write the given values to those files, and then replace the shared instance.
 * resolveDataDir picks the directory and ensureFile creates it and each file, so saveCertificate
 * and the file-reading init always use the same paths. After release, get builds a fresh SIM
 * instance with empty credentials. currentLocale stays null until updateLocal runs, so
 * isCurrentIsEn returns false before then.
 */
package com.evvirex.larkcore;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public final class CloudlarkManager {
    public static String APP_TYPE_VR = "VR";
    public static String APP_TYPE_SR = "SIM";
    public static String APP_TYPE_VR_MONITOR = "VR_MONITOR";
    /**
     * Created eagerly so get works before any init: type SIM, with an empty key and secret.
     */
    public static CloudlarkManager instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_SR, "", "");

    /**
     * Rebuilds the default instance only when release has set it to null; otherwise returns
     * whatever the last init stored.
     */
    public static CloudlarkManager get() {
        if (instance == null) {
            instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_SR, "", "");
        }

        return instance;
    }

    /**
     * SDK authorisation check that start info waits for. Nothing in this SDK grants the
     * authorisation, so it answers false.
     */
    public static boolean isSdkAuthSuccess() {
        return false;
    }

    public static void release(){
        instance = null;
    }

    public static void releaseResource(){
        release();
    }

    /**
     * Only the first line of each file is read, and readLine returns null for an empty file, which
     * the constructor turns into "". If a file can't be read, that value stays "". A null type
     * leaves the instance at SIM.
     */
    public static void init(Context context, String type) {
        String path = resolveDataDir(context);
        // ensureFile creates missing files empty, so a first run reads empty values instead of
        // failing.
        File keyFile = ensureFile(path,"certificate_appkey.txt");
        File secretFile = ensureFile(path,"certificate_appsecret.txt");
        String appKey = "";
        String appSecret = "";
        if(keyFile != null) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(keyFile));
                appKey = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(secretFile != null) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(secretFile));
                appSecret = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // the secret itself is never written to the log
        Log.d("CloudlarkManager", "init with file. type:" +type +";appKey:"+appKey+";appSecret:"
                + (appSecret == null || appSecret.isEmpty() ? "" : "******"));
        // Replaces the shared instance, so references taken from get before this call keep their
        // old values.
        instance = new CloudlarkManager(type, appKey, appSecret);
    }

    /**
     * Writes "" to both files, so a later init(context, type) reads back an empty key and secret.
     */
    public static void init(Context context) {
        CloudlarkManager.saveCertificate(context, "", "");
        instance = new CloudlarkManager(CloudlarkManager.APP_TYPE_SR, "", "");
    }

    public static void init(Context context, String type, String appKey) {
        // The secret file is overwritten with "", which clears any secret stored by an earlier
        // call.
        CloudlarkManager.saveCertificate(context, appKey, "");
        instance = new CloudlarkManager(type, appKey, "");
    }

    public static void init(Context context, String type, String appKey, String appSecret) {
        CloudlarkManager.saveCertificate(context, appKey, appSecret);
        instance = new CloudlarkManager(type, appKey, appSecret);
    }

    /**
     * A null argument leaves its file untouched, while "" empties it, because FileWriter truncates
     * the file on open. Both writes share one try block, so an IOException on the key file also
     * skips the secret file.
     */
    public static void saveCertificate(Context context,String appKey,String secret){
        String path = resolveDataDir(context);
        File keyFile = ensureFile(path,"certificate_appkey.txt");
        File secretFile = ensureFile(path,"certificate_appsecret.txt");
        try {
            if(appKey != null) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(keyFile));
                writer.write(appKey);
                writer.close();
            }
            if(secret != null) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(secretFile));
                writer.write(secret);
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the app-specific external files directory when storage is mounted; otherwise it uses
     * the internal files directory plus "/larksr/". Returns "" if getExternalFilesDir gives null.
     * The trailing slash in the internal case is harmless because java.io.File collapses the
     * doubled separator that ensureFile adds.
     */
    public static String resolveDataDir(Context context){
        String path = "";
        // 取得sdcard文件路径
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File crashFile = context.getExternalFilesDir("/larksr/");
            if(crashFile != null) {
                path = crashFile.getAbsolutePath();
            }
        } else {
            path = context.getFilesDir().getAbsolutePath()+"/larksr/";
        }
        return path;
    }

    /**
     * Creates missing directories and then the file. Failures are printed and swallowed, so the
     * returned File may not exist on disk. Example: path "/x/larksr" and name "a.txt" give
     * "/x/larksr/a.txt".
     */
    public static File ensureFile(String path,String name){
        File file = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(path + File.separator + name);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Field initializers run before this body, so a null type keeps appType at SIM. A null key or
     * secret becomes "", which keeps the isEmpty checks below free of nulls.
     */
    public CloudlarkManager(String type, String key, String secret) {
        if (type != null) {
            appType = type;
        }

        if (key == null) {
            key = "";
        }

        appKey = key;

        if (secret == null) {
            secret = "";
        }

        appSecret = secret;
    }

    public String appType = CloudlarkManager.APP_TYPE_SR;

    public String appKey = "";
    public String appSecret = "";

    public Locale currentLocale;

    public String getAppType() {
        return appType;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean useAppkey() {
        return !appKey.isEmpty();
    }

    /**
     * A secret counts only when a key is also set, so a secret with an empty key reports false.
     */
    public boolean useAppSecret() {
        return !appKey.isEmpty() && !appSecret.isEmpty();
    }

    public Locale getCurrentLocal(){
        return currentLocale;
    }

    /**
     * Locale.equals compares language, country and variant, so only "zh", zh_CN and zh_TW count as
     * Chinese. Any other locale, zh_HK for example, returns true, and a null locale returns false.
     */
    public boolean isCurrentIsEn(){
        return currentLocale != null &&  !currentLocale.equals(Locale.CHINESE) && !currentLocale.equals(Locale.SIMPLIFIED_CHINESE)
            && !currentLocale.equals(Locale.TRADITIONAL_CHINESE);
    }

    /**
     * From Android N onward it takes the first entry of the locale list, the user's top
     * preference; older versions fall back to the single configuration locale.
     */
    public void updateLocal(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        }else{
            locale = configuration.locale;
        }

        this.currentLocale = locale;
    }
}

/*
 * Installs itself as the process-wide default handler for uncaught exceptions and writes each
 * crash's stack trace to a log file named by date and hour, in a directory chosen during init.
 * After logging, it passes the exception on to the handler that was installed before it, or ends
 * the process if there was none. init must run before any crash so that the previous handler and
 * crashDir are set.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler instance = new CrashHandler();
    /**
     * Saved by init so the previous handling still runs after the log is written.
     */
    public Thread.UncaughtExceptionHandler mPreviousHandler;
    public String crashDir = "";

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        String path = "";
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Same storage choice as CloudlarkManager.resolveDataDir, but with a "larkxr_crashlog"
            // directory.
            File crashFile = context.getExternalFilesDir("/larkxr_crashlog/");
            if(crashFile != null) {
                path = crashFile.getAbsolutePath();
            }
        } else {
            path = context.getFilesDir().getAbsolutePath()+"/larkxr_crashlog/";
        }

        crashDir = path;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            dumpCrashLog(e);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        e.printStackTrace();
        // Passing the crash on lets the previous handler finish it. With no previous handler,
        // killProcess ends the process and System.exit backs it up.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    public final void dumpCrashLog(Throwable e) throws IOException {
        try {
            File dir = new File(crashDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long current = System.currentTimeMillis();
            // Names have hour resolution and FileWriter opens without append, so a later crash
            // within the same hour overwrites the earlier log.
            String time = new SimpleDateFormat("yyyy-MM-dd_HH").format(new Date(current));
            File file = new File(crashDir + File.separator + "crash-" + time +".log");
            if (!file.exists()) {
                file.createNewFile();
            }
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            pw.println();
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception e1) {
            Log.e("CrashHandler", "dump crash info failed");
        }
    }
}

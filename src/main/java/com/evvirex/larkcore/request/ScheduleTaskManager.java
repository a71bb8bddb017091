/*
 * Repeats a list of Runnables at a fixed interval on its own background thread, which the
 * constructor starts. startTask begins a chain in which each run posts the next one after the
 * interval. setPause skips the task bodies while the chain keeps ticking, and stopTask ends the
 * chain. release also ends the thread, after which startTask posts nothing.
 */
package com.evvirex.larkcore.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTaskManager {
    private static String TAG = "Request Manager";

    public static int SCHEDULE_TIME_SECOND_MS = 1000;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private List<Runnable> mTaskList;
    private int mIntervalMs = SCHEDULE_TIME_SECOND_MS;
    private boolean mTaskStarted = false;
    private boolean mPause = false;

    public ScheduleTaskManager(int intervalMs){
        //Thread for scheduled tasks
        mHandlerThread = new HandlerThread("ScheduleTaskManager");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mTaskList = new ArrayList<>();
        mIntervalMs = intervalMs;
    }

    public void clearTask(){
        mTaskList.clear();
    }

    public void addTask(Runnable runnable){
        mTaskList.add(runnable);
    }

    public void startTask(){
        mTaskStarted = true;
        mPause = false;
        if(mHandlerThread.isAlive()) {
            // runTask drops any pending run first. The first run comes one interval after
            // startTask, not at once; with 1000 ms, the tasks first run about a second later.
            runTask();
        }
    }

    public void stopTask(){
        mTaskStarted = false;
        mPause = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void release(){
        stopTask();
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }

    public void setPause(boolean pause){
        mPause = pause;
    }


    private synchronized void runTask(){
        // Checked before every repost, so stopTask ends the chain even while a run is executing.
        if(!mTaskStarted)return;
        // The handler only carries the scheduled loop, so this keeps one chain: a run that ends
        // after stopTask and startTask replaces the pending post.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            if(!mPause){
                for(Runnable runnable : mTaskList){
                    runnable.run();
                }
            }
            runTask();
        }, mIntervalMs);
    }
}

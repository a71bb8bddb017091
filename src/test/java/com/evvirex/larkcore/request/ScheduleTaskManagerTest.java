/*
 * Drives ScheduleTaskManager on Robolectric's clock. Each tick moves the clock forward by one
 * interval and idles the looper of every live thread named ScheduleTaskManager, which runs
 * whatever has fallen due. The test counts the runs of one task through start, pause, resume and
 * stop.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTaskManagerTest {
    /** Moves the clock one interval and lets every live schedule thread run what fell due. */
    private static void tick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads with this name are idled, so threads left over from earlier runs
            // are skipped.
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("ScheduleTaskManager")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void repeatsEachIntervalSkipsWhilePausedAndEndsOnStop() {
        AtomicInteger runs = new AtomicInteger();
        ScheduleTaskManager manager = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS);
        manager.addTask(runs::incrementAndGet);
        manager.startTask();
        // Two ticks after startTask give two runs.
        tick();
        tick();
        assertEquals(2, runs.get());

        // While paused, a tick adds no run; resuming lets the next tick run again.
        manager.setPause(true);
        tick();
        assertEquals(2, runs.get());
        manager.setPause(false);
        tick();
        assertEquals(3, runs.get());

        // After stopTask a further tick adds nothing; release ends the manager.
        manager.stopTask();
        tick();
        assertEquals(3, runs.get());
        manager.release();
    }
}

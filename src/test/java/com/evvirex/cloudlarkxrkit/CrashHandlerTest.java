/*
 * Robolectric test that CrashHandler, once initialised, becomes the default uncaught-exception
 * handler. When a thread crashes it writes a crash- log file holding the exception's message under
 * its crashDir, then passes the exception on to the handler that was set before init.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashWritesItsLogAndReachesThePreviousHandler() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is installed first so that init finds it as the previous handler;
        // passedOn then shows whether the crash was forwarded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            CrashHandler handler = CrashHandler.getInstance();
            handler.init(RuntimeEnvironment.getApplication());
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

            IllegalStateException crash = new IllegalStateException("render thread died");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join waits until the thread has died, so the uncaught-exception handling has run
            // before the checks read passedOn and the log directory.
            thread.join();

            assertSame(crash, passedOn[0]);
            File[] logs = new File(handler.crashDir).listFiles((dir, name) -> name.startsWith("crash-"));
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("render thread died"));
        } finally {
            // Restoring the original default handler keeps the recording handler and CrashHandler
            // from catching crashes in later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

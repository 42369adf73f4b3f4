/*
 * Gives the app static helpers: a cached thread pool for background work and a single-thread
 * scheduler for delayed work. showToast posts the toast to the main looper, so any thread may call
 * it.
 */
package com.obravan.app;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class App {

    /**
     * Set from the settings file's DEBUG flag in GameApplication.onCreate.
     */
    public static boolean IS_DEBUG_MODE = false;

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Has one thread, so scheduled tasks never run at the same time.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void schedule(Runnable runnable, long delayMs) {
        scheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void showToast(final String msg, final boolean longDuration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(GameApplication.getInstance(), msg,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}

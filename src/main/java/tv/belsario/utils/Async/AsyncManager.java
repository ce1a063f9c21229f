package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the UI thread (the main Looper's Handler), on background threads (a cached pool, so
 * long-running receive loops each get a thread) or on a scheduler (delayed and fixed-rate tasks).
 * Futures returned can be cancelled.
 */
public class AsyncManager {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "belsario-async");
            t.setDaemon(true);
            return t;
        }
    };

    private static final ExecutorService sBackground = Executors.newCachedThreadPool(THREAD_FACTORY);
    private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(2, THREAD_FACTORY);
    private static Handler sUIHandler;

    private static synchronized Handler uiHandler() {
        if (null == sUIHandler) {
            sUIHandler = new Handler(Looper.getMainLooper());
        }
        return sUIHandler;
    }

    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUI(Runnable r) {
        uiHandler().post(r);
    }

    public static void runOnUIDelayed(Runnable r, long delayMs) {
        uiHandler().postDelayed(r, delayMs);
    }

    public static void cancelUIRunnable(Runnable r) {
        uiHandler().removeCallbacks(r);
    }

    public static Future<?> runInBackground(Runnable r) {
        return sBackground.submit(r);
    }

    public static Future<?> scheduleTask(Runnable r, long delay, TimeUnit unit) {
        return sScheduler.schedule(r, delay, unit);
    }

    public static Future<?> scheduleTaskAtFixedRate(Runnable r, long initialDelay, long period, TimeUnit unit) {
        return sScheduler.scheduleAtFixedRate(r, initialDelay, period, unit);
    }
}

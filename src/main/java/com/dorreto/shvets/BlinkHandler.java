package com.dorreto.shvets;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens blink
 * the current time with it while playback is paused.
 */
public class BlinkHandler {

    /**
     * Two ticks a second, so a blink shows the time for 500 ms and hides it for 500 ms.
     */
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread calls start()
     * or stop().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            task.run();
            // The tick posts itself again after each run, so exactly one chain of ticks goes on
            // until removeCallbacks clears it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start restarts the cycle instead of doubling it. */
    public void start() {
        handler.removeCallbacks(tick);
        // post rather than postDelayed, so the first run comes at once, not half a second later.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}

/*
 * Repeating main-thread timer: loop runs the caller's tick, then posts itself again 500 ms later,
 * so ticks keep coming until stop removes the pending post.
 */
package com.synelin.masterkicau;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the main thread every 500 ms between start() and stop(). start() while running only
 * restarts the period, so it can be called repeatedly. The caller restores its view after stop().
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps at most one loop pending, so repeated start calls never double the
        // tick rate.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}

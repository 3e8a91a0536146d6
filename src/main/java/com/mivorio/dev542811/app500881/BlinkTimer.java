/*
 * Calls a given Runnable on the main thread once a second, starting at once when start is called,
 * until stop. The Runnable loop re-posts itself through the main-looper Handler while the running
 * flag is set, and stop clears the flag and drops any pending post.
 */
package com.mivorio.dev542811.app500881;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread once a second between start and stop. The podcast screens use it
 * to blink the elapsed time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Checked before each tick so a post that is already queued when stop runs does
            // nothing and does not schedule another.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard a second start would post a second loop chain and tick twice a
        // second.
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}

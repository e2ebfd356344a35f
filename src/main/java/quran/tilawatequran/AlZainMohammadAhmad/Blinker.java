/*
 * Repeats a given Runnable every 500 ms on the main looper from start until stop.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, for example to blink a view.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Runs the tick and then reposts itself. The first tick comes 500 ms after start, and each
     * next one 500 ms after the previous tick ends.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A start while already running changes nothing, so there is only ever one tick chain.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Stops ticking; the view is left as the last tick set it.
     */
    public void stop() {
        running = false;
        // removeCallbacks drops the pending loop post, and a later start begins a new chain.
        handler.removeCallbacks(loop);
    }
}

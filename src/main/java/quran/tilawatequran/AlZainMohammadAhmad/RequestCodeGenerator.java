/*
 * Gives request codes from one process-wide atomic counter, so concurrent callers never receive
 * the same code.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a code not handed out before, so
 * two PendingIntents for the same action and component are never merged. The codes start from the
 * clock, so a restarted process does not reuse the codes of PendingIntents that outlived it.
 */
public class RequestCodeGenerator {
    /**
     * Dividing by 1000 counts seconds, which keeps the cast to int from wrapping the way
     * millisecond values would.
     */
    private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return nextCode.getAndIncrement();
    }
}

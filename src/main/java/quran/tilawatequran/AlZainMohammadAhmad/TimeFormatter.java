package quran.tilawatequran.AlZainMohammadAhmad;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
public class TimeFormatter {
    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on. 0 gives "0:00", 65000 gives
     * "1:05".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Turns playback positions and lengths into clock strings, and byte counts into sizes formatted by
 * Android's Formatter. formatDuration goes through formatTime, and the two byte formatters fill
 * caller-supplied format strings.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times, and the sizes of downloads, for display.
 */
public class TimeFormatter {
    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on. 0 gives "0:00", 65000 gives
     * "1:05".
     */
    public static String formatTime(int millis) {
        // Integer division drops the sub-second part, so 65999 ms still counts as 65 seconds.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes are taken modulo 60 here because the hours hold the rest: 3725000 ms is 3725
            // s, which gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded, so 5000 gives 0:05 and 600000 gives 10:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Formats a length in seconds as formatTime formats milliseconds, so 245 gives "4:05".
     */
    public static String formatDuration(int seconds) {
        // The product is an int, so it is exact only up to Integer.MAX_VALUE / 1000 seconds, about
        // 596 hours.
        return formatTime(seconds * 1000);
    }

    /**
     * Fills a format that takes two sizes, the bytes so far and the total, for example
     * "7.86 kB of 8.04 kB".
     */
    public static String formatProgressBytes(Context context, long progressBytes, long totalBytes, String format) {
        // Each size is formatted on its own and gets its own unit, so one format can show bytes
        // for the progress and megabytes for the total.
        return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a format that takes one size, for a download whose total is unknown.
     */
    public static String formatBytesWithLabel(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Byte counts in kilobytes, so that the sizes of long episodes fit an int progress bar.
     */
    public static int scaleBytes(long bytes) {
        // Division truncates, so 1023 bytes scale to 0 and 1536 to 1. Progress and total must both
        // pass through here to keep their ratio.
        return (int) (bytes / 1024);
    }
}

/*
 * Tries the two patterns in order and returns the first Date that parses.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast episodes, given in a feed's pubDate in the RFC 822 form, for example
 * "Fri, 04 Dec 2026 10:00:00 GMT"; the day name may be left out.
 */
public class DateParser {
    private static final String[] FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss zzz"};

    /**
     * Returns null for a text in neither form, which the screens then show as it is.
     */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // A new SimpleDateFormat for each try, since instances are not thread-safe.
                // Locale.US keeps English day and month names parsing on any device locale.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // Not in this form.
            }
        }
        return null;
    }
}

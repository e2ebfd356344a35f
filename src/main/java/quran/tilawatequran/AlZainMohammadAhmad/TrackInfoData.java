/*
 * Immutable, parsed form of the seven status-page fields, built by TrackInfoLoaderTask from the
 * split page text. The six counts come from trimmed numeric text, and the title is kept exactly as
 * given.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * A live stream's status as its SHOUTcast server reports it on its status page. empty() is the
 * one shared value for "no status loaded"; the screens compare it by reference.
 */
final class TrackInfoData {
    /**
     * All counts are zero and the title is empty. Because empty() always returns this one
     * instance, the screens can recognize it by reference.
     */
    private static final TrackInfoData EMPTY = new TrackInfoData(new String[] {"0", "0", "0", "0", "0", "0", ""});

    /** Nonzero while the stream is online. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * values are the status page's seven fields in its order: current listeners, stream status,
     * peak listeners, maximum listeners, unique listeners, bitrate and song title. A value that is
     * not a number throws NumberFormatException.
     */
    TrackInfoData(String[] values) {
        // Fields are read in the page's order, which is not the order they are declared in: index
        // 1, not 0, holds the online flag.
        currentListeners = Integer.parseInt(values[0].trim());
        online = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        // The title is not trimmed, so spaces around it survive. A title containing commas arrives
        // whole because the caller split at most seven ways.
        songTitle = values[6];
    }

    /**
     * The song now playing, never null; "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }

    static TrackInfoData empty() {
        return EMPTY;
    }
}

package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Marks a screen that shows a playlist and the cache state of its tracks.
 */
public class AudioEvents {
    /**
     * A screen whose list changes when its playlist is loaded or expanded.
     */
    public interface PlaylistChangeListener {
    }

    /**
     * A screen whose rows change when the cache state of a track changes.
     */
    public interface CacheChangeListener {
    }
}

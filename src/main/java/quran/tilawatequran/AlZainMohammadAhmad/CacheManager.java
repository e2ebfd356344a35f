/*
 * The read side of the cache, keyed by URI. getState and getProgress answer for one track without
 * a null result, and StatusListener lets a list redraw a row when its key's state changes.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * What a list needs from the audio cache to draw its rows: each track's cache state and saved
 * position, by URI. AudioCacheService implements it.
 */
public interface CacheManager {
    /**
     * Told of every change of an item's state, with the item's key (its URI).
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * The saved playback position in milliseconds, or -1 when none is known.
     */
    int getProgress(String key);

    /**
     * NONE for a URI the cache does not know.
     */
    CacheItem.CacheState getState(String key);
}

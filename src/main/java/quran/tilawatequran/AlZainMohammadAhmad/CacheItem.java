/*
 * A mutable per-track record: a CacheState whose constants map to status strings, plus fields that
 * each start at a defined default (NONE, not saved, empty name, position -1). Each field is
 * volatile on its own, so a reader taking several fields may see them from different updates;
 * nothing locks the item as a whole.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;

/**
 * One entry of the audio cache: what is known about a track, by URI. The fields are volatile
 * because the screens' sync tasks read them on a worker thread while the service changes them.
 */
public class CacheItem {
    /**
     * The state names travel as text in the STATUS_CHANGE broadcast and in the index files, so
     * they must not be renamed.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        /**
         * A string resource ID, looked up on each getLabel call with the caller's Context, so the
         * text follows that context's locale.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The status line shown for this state.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public volatile CacheState state = CacheState.NONE;
    /**
     * True while a downloaded copy is kept in the cache directory.
     */
    public volatile boolean saved;
    /**
     * Name of the downloaded file inside the cache directory, "" before a download.
     */
    public volatile String fileName = "";
    /**
     * Saved playback position in milliseconds, -1 when none is known.
     */
    public volatile int progress = -1;
    public volatile String displayName = "";

    /**
     * A new item in state NONE, without file or position.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so changing it affects no other item.
        return new CacheItem();
    }
}

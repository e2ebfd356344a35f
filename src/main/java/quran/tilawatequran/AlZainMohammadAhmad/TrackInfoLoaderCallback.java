/*
 * Single-method callback that TrackInfoLoaderTask and the tag lookups call with their result.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Receives the result of a track-info lookup on the main thread: a live stream's status, or null
 * or TrackInfoData.empty() when there is none to show.
 */
interface TrackInfoLoaderCallback {
    void onTrackInfoLoaded(TrackInfoData data);
}

/*
 * Callback that TrackDetailsTask calls from onPostExecute with the tags it read.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Receives a track's details on the main thread, since it swaps the dialogs at once; null when
 * none were found.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}

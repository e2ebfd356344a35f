/*
 * A single callback, implemented by TrackInfoResultListener, which fills and shows the track-info
 * dialog.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Receives a band's data on the main thread, since it swaps the dialogs at once; null when none
 * was found.
 */
interface BandDataListener {
    void onBandDataLoaded(BandData bandData);
}

/*
 * A plain holder with no logic; TrackInfoResultListener copies its three fields unchanged into the
 * dialog fields.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * What is known of the band (the performing artist) of a track, for the track-info dialog of the
 * Audioplayer screens: its name, a summary and details.
 */
class BandData {
    String name;
    String summary;
    String details;
}

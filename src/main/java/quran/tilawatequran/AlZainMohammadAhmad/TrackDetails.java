/*
 * Plain holder of four tag strings, each null when missing.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * A track's details for the track-info dialog of the Audioplayer screens.
 */
class TrackDetails {
    String artist;
    String album;
    String genre;
    String year;
}

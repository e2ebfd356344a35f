/*
 * Two values the podcast screens compare to pick how an uncached episode starts.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * How the podcast screens play a remote episode that has no cached copy: streamed from its URL,
 * or downloaded first and played from the file once the download is done.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}

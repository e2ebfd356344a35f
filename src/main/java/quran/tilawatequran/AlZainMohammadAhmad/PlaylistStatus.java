/*
 * Lists every state of the playlist manager's load, expand and save requests; the manager persists
 * the current one and broadcasts its name.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

/**
 * Status of a playlist manager's last request. It is saved by name, so a renamed constant makes
 * stored values unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Checks external storage by comparing its current state with MEDIA_MOUNTED, so storage that is
 * read-only or removed gives false.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Environment;

/**
 * Tells whether the external storage that holds downloaded tracks can be used.
 */
public class StorageChecker {
    /**
     * True while the external storage is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

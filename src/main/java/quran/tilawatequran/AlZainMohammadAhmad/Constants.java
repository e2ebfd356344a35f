package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Environment;

/**
 * Checks shared by the cache classes.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Whether the external storage that holds the downloaded files (AudioCacheMap.getCacheDir) is
     * mounted read-write. AudioCacheService downloads and deletes files only while it is.
     */
    static boolean isRunningOnBatteryLevel() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Foreground service that marks one downloaded track in a named cache index file, writes that file
 * again and reports by local broadcast. It uses the map AudioCacheService has registered under
 * that name; otherwise it builds one from disk, starting empty when the file does not exist yet.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import quran.tilawatequran.AlZainMohammadAhmad.CacheItem.CacheState;

/**
 * Records a finished download in the index file it was requested for (AUDIO_CACHE_FILENAME) when
 * that file is no longer AudioCacheService's current one: KEY becomes DOWNLOADED with its file at
 * PATH, and the file is saved. The map registered under that name is used, otherwise the file is
 * read from disk. The local broadcast SAVED or ERROR carries all the extras of the request, so
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_BASE = "quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once, as
     * AudioCacheSaver does.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or any other action is dropped without a broadcast.
        if(intent == null || "quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) == false)
            return;
        final String filename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.KEY");
        final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PATH");

        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if(cacheMap == null) {
                // A map built here has no delete callback and is dropped after the save.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // Only a missing file is caught here; other read errors go to the outer catch
                    // and give ERROR.
                    cacheMap.load(this, filename);
                } catch(FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            // The map keeps the name; all downloads go to the same cache directory.
            cacheMap.setFileName(key, new File(path).getName());
            // File name and flag are set before the state, because setState notifies the status
            // listener, which then sees a complete item.
            cacheMap.setHasFile(key, true);
            cacheMap.setState(key, CacheState.DOWNLOADED);
            // The whole map is written, so other changes in a registered map are saved as well.
            cacheMap.save(this, filename);
        } catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent broadcastIntent = new Intent(BROADCAST_BASE + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the request's own extras back and can match the answer to its
        // download.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

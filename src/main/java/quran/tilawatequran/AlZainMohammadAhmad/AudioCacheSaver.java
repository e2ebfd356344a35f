/*
 * Foreground service that, for each request in turn, writes one registered cache map to its index
 * file and reports the outcome by local broadcast.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that index file in
 * the app's private files, and answers with the local broadcast SAVED or ERROR carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_BASE = "quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once. The channel
     * "audio_cache" is created by AudioCacheService, the only starter.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Calling startForeground in onCreate puts the service in the foreground as soon as it
        // exists. A service started with startForegroundService must do this within a short time.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String filename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        String result = "ERROR";
        // Without a registered map nothing is written and the answer is ERROR.
        if(cacheMap != null) {
            try {
                // The save holds the map's lock for the whole write, so changes from other threads
                // wait until it ends.
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent(BROADCAST_BASE + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, not the other extras of the request.
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

/*
 * Background service that handles one load request at a time off the main thread. It fills a fresh
 * map from disk, registers it with AudioCacheService only when the whole file was read, and
 * reports the outcome by local broadcast.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's private files into a new AudioCacheMap and
 * registers it under that name, where AudioCacheService takes it on LOADED. The result is one of
 * the local broadcasts LOADED, FILE_NOT_FOUND or ERROR, carrying the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_BASE = "quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String filename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
        // Built with no delete callback, so files removed by eviction during loading are not
        // reported.
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        String result;
        try {
            cacheMap.load(this, filename);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent broadcastIntent = new Intent(BROADCAST_BASE + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets back FILENAME, MERGE_AND_DELETE
        // and anything else the sender added.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

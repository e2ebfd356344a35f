/*
 * Keeps a map of cached audio downloads for the currently selected cache file and runs the work
 * around it through helper services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records a finished download
 * in a cache file that is no longer current. Their results come back as local broadcasts to four
 * inner receivers, which update mCacheMap and re-broadcast them as AudioCache events to the rest
 * of the app. Maps are handed to the saver and loader by cache file name through the static
 * sCacheMaps registry, so a map must be registered before those services start. Started downloads
 * are counted in mPendingDownloads and keyed in mPendingFiles, and a foreground notification stays
 * up while any are open. When the count drops to zero, the current map is saved if
 * mLastChangedTime is later than mLastSavedTime.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quran.tilawatequran.AlZainMohammadAhmad.CacheItem.CacheState;

/**
 * Clients either bind and get a ServiceBinder around this instance, or start it with one of the
 * action intents that onStartCommand dispatches. All cache queries and changes go to whichever
 * AudioCacheMap is current in mCacheMap.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager mBroadcastManager;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Keys of downloads still waiting for a result. It is set back to null once it is empty, and
     * isPending checks for null before looking inside.
     */
    private Set<String> mPendingFiles;
    /**
     * Compared with mLastSavedTime by hasUnsavedChanges. It is stamped by the status listener on
     * every state change and when a load or merge finishes.
     */
    private long mLastChangedTime;
    /**
     * Stamped only when the saver reports SAVED for the file it was asked to save. A cancelled or
     * failed save leaves it alone, so the changes still count as unsaved.
     */
    private long mLastSavedTime;
    private CacheManager.StatusListener mExternalListener;

    /**
     * Cache file the saver is currently writing, or "" when none. startSaver drops a second
     * request for the same name, and the saver receiver accepts results only for this name.
     */
    private String mSavingFilename;
    /**
     * Cache file a normal load is in progress for, or "" when none. loadCache skips a repeat
     * request for it. loadAndMerge never sets it.
     */
    private String mLoadingFilename;
    /**
     * Empty until a cache file is selected. Each download request carries this value, so its
     * result can tell whether it belongs to the map that is current when it arrives.
     */
    private String mCurrentFilename = "";
    /**
     * A cache file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String mPendingFilename = "";

    /**
     * Static, so it is shared by every instance and outlives a destroyed service. registerCacheMap
     * creates it lazily as a ConcurrentHashMap; until then getCacheMap and getDownloadedPath
     * return null.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * Raised by showForegroundNotification for each download started here and lowered once per
     * result that counts as pending. It is clamped at zero, and reaching zero saves and removes
     * the foreground notification.
     */
    private int mPendingDownloads;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Attached to each map made current, so deletions the map performs itself are reported as
     * DELETED, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback mDeleteCallback = (String key, String path, boolean success) -> {
        if(success == true) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Java initializes fields in the order they are declared, so mDeleteCallback above is already
     * set here, while mStatusListener below is not yet. onCreate attaches the listener.
     */
    private AudioCacheMap mCacheMap = new AudioCacheMap(defaultCacheSize(), mDeleteCallback);

    /**
     * Receiver for FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader actions. A result with a null or empty FROM_URI is
         * ignored. For DOWNLOADING, PROGRESS, CANCELLED and ERROR, a result is also ignored when
         * it is neither tagged with the current cache file nor for a key in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String requestFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUDIO_CACHE_FILENAME");
            // true when the download was requested for the cache file currently in use
            final boolean isForCurrentCache = (requestFilename != null && requestFilename.equals(mCurrentFilename));

            // A download for this cache has begun. Adding the key again is harmless because the
            // pending collection is a set.
            if("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(isForCurrentCache == false && mCacheMap.contains(uri) == false) {
                        return;
                    }

                    final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH");
                    mCacheMap.setState(uri, CacheState.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // DOWNLOADED does two separate checks. The first block updates the current map when it
            // owns the key. The second block, at the end, runs whenever the request came from
            // another cache file, even if the first block also ran.
            if("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(isForCurrentCache == true || mCacheMap.contains(uri) == true) {

                        final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH");

                        // Marks the entry as having a file, then moves its state to DOWNLOADED,
                        // which goes through the status listener.
                        mCacheMap.setHasFile(uri, true);
                        mCacheMap.setState(uri, CacheState.DOWNLOADED);

                        // The PendingIntent given with the download request is fired once the file
                        // is there. If it has been cancelled, the CanceledException is swallowed.
                        final boolean hasAutoPlay = intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                        if(hasAutoPlay == true) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // A result lowers the count when it was tagged with the current file or
                        // its key is still pending. Example: a key found in the current map but
                        // tagged with another file and no longer pending leaves mPendingDownloads
                        // unchanged.
                        boolean shouldDecrementPending = isForCurrentCache;
                        if(isForCurrentCache == true || isPending(uri)) {
                            shouldDecrementPending = true;
                        }
                        // Removes the finished key and resets the collection to null when it
                        // becomes empty, which keeps isPending's null shortcut valid.
                        if(mPendingFiles != null) {
                            mPendingFiles.remove(uri);
                            if(mPendingFiles.isEmpty() == true)
                                mPendingFiles = null;
                        }
                        broadcastDownloaded(uri, path);

                        // When the last open download finishes, the count is clamped at zero,
                        // unsaved changes go to the saver, and the foreground notification is
                        // removed.
                        if(shouldDecrementPending == true) {
                            mPendingDownloads--;
                            if(mPendingDownloads <= 0) {
                                mPendingDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater records it
                    // there. It is started as a foreground service and gets every original extra
                    // (including AUTOPLAY and AUTOPLAY_INTENT) plus the file name, KEY and PATH.
                    // Its SAVED, CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver.
                    if(isForCurrentCache == false) {
                        // Record the download in the cache file it was requested for
                        final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH");

                        if(requestFilename != null && requestFilename.length() > 0
                                && path != null && path.length() > 0 ) {

                            final Intent updaterIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUDIO_CACHE_FILENAME", requestFilename);
                            updaterIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.KEY", uri);
                            updaterIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Progress is shown only in the notification; no AudioCache broadcast is sent. Both
            // byte counts default to 0 when missing, and a maximum of 0 with indeterminate false
            // shows no bar.
            if("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(isForCurrentCache == false && mCacheMap.contains(uri) == false) {
                        return;
                    }

                    final long progress = intent.getLongExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TOTAL_BYTES", 0);

                    String text = "";
                    final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH");
                    // The notification text is the last path segment, for example
                    // "/files/audio/x.mp3" becomes "x.mp3".
                    if(path != null)
                        text = getFileName(path);

                    Notification notification = getNotificationBuilder().setContentText(text)
                            .setProgress((int)total, (int)progress, false).build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification instead of adding a second one.
                    mNotificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download gets the CANCELLED state, which reaches clients as
            // STATUS_CHANGE through the status listener. The pending bookkeeping is the same as
            // for DOWNLOADED.
            if("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

                if(uri != null && uri.length() > 0 ) {
                    if(isForCurrentCache == false && mCacheMap.contains(uri) == false) {
                        return;
                    }
                    mCacheMap.setState(uri, CacheState.CANCELLED);

                    boolean shouldDecrementPending = isForCurrentCache;
                    if(isForCurrentCache == true || isPending(uri)) {
                        shouldDecrementPending = true;
                    }
                    if(mPendingFiles != null) {
                        mPendingFiles.remove(uri);
                        if(mPendingFiles.isEmpty() == true)
                            mPendingFiles = null;
                    }

                    if(shouldDecrementPending == true) {
                        mPendingDownloads--;
                        if(mPendingDownloads <= 0) {
                            mPendingDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // A failed download gets the ERROR state. The downloader's message is forwarded
            // together with the key when one is present; otherwise the generic error broadcast is
            // sent, which has no message.
            if("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

                if(uri != null && uri.length() > 0) {
                    if(isForCurrentCache == false && mCacheMap.contains(uri) == false) {
                        return;
                    }

                    mCacheMap.setState(uri, CacheState.ERROR);

                    final String msg = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE", msg);
                        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }

                    boolean shouldDecrementPending = isForCurrentCache;
                    if(isForCurrentCache == true || isPending(uri)) {
                        shouldDecrementPending = true;
                    }
                    if(mPendingFiles != null) {
                        mPendingFiles.remove(uri);
                        if(mPendingFiles.isEmpty() == true)
                            mPendingFiles = null;
                    }
                    if(shouldDecrementPending == true) {
                        mPendingDownloads--;
                        if(mPendingDownloads <= 0) {
                            mPendingDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts one more open download before showing the notification. Repeated calls reuse the same
     * id, so there is only ever one download notification.
     */
    private void showForegroundNotification(Notification notification) {
        mPendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a save of the current map under mCurrentFilename only when something changed after
     * the last successful save. startSaver ignores it while no file is selected.
     */
    private void saveCurrentIfChanged() {
        if(hasUnsavedChanges() == true) {
            saveFile(mCurrentFilename);
        }
    }

    /**
     * With a live instance the save happens directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED starts the service; since it carries no FILENAME, onStartCommand falls back
     * to the current file name.
     */
    static void saveCache(Context context, AudioCacheService audioCacheService) {
        if(audioCacheService != null) {
            audioCacheService.saveCurrentIfChanged();
            return;
        }

        Intent saveIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ONLY_IF_CHANGED", true);
        context.startService(saveIntent);
    }

    /**
     * An empty name is ignored and a null map unregisters the name. Registering again under the
     * same name replaces the previous map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0)
            return;

        if(sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<>();
        }
        if(sCacheMaps == null)
            return;

        if(cacheMap != null) {
            sCacheMaps.put(filename, cacheMap);
        }
        else {
            sCacheMaps.remove(filename);
        }
    }

    /**
     * Stores a per-file flag under "notfound_" plus the file name in the "AudioCacheService"
     * preferences. apply() writes it asynchronously. isNotFound reads it, so loadAndMerge stops
     * asking for that file.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0)
            return;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null)
            return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * False for an empty name or when the flag was never written.
     */
    private static boolean isNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0)
            return false;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences == null)
            return false;

        return preferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * The saver receives only a file name and finds the map through sCacheMaps, so the map is
     * registered before the service starts. A request for the name already being saved is dropped,
     * even if the map changed in the meantime.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if(filename.equals(mSavingFilename)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        saverIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);

        mSavingFilename = filename;

        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Unlike saveCurrentIfChanged, this saves even without changes, and it re-registers the
     * current map under the current name first.
     */
    private void saveCurrentCache() {
        registerCacheMap(mCurrentFilename, mCacheMap);
        saveFile(mCurrentFilename);
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", "c.mp3" is returned
     * unchanged, and null gives "".
     */
    private static String getFileName(String path) {

        if(path == null)
            return "";

        int slashIndex = path.lastIndexOf('/');
        if(slashIndex < 0)
            slashIndex = path.lastIndexOf('\\');

        if(slashIndex >= 0)
            path = path.substring(slashIndex + 1);

        return path;
    }

    /**
     * Error event that names the key and carries a readable message. It is used for failed
     * deletions and downloader errors.
     */
    final void broadcastError(String uri, String msg) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports that a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers send AudioCache events that carry the download key as FROM_URI and the local
     * file as TO_PATH.
     */
    private void broadcastDownloading(String uri, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String uri, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a save, load or
     * download fails without further detail.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILE", "");
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download when the key already has a file on disk and no overwrite was asked for,
     * instead of starting a new download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", uri);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receives AudioCacheSaver results. Each one is acted on only when its FILENAME matches
     * mSavingFilename, so a result for a request that is no longer current is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saverFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if(saverFilename != null && saverFilename.equals(mSavingFilename)) {

                    // Stamping the save time makes hasUnsavedChanges false until the next state
                    // change.
                    mLastSavedTime = System.currentTimeMillis();
                    broadcastSaved(saverFilename);
                    mSavingFilename = "";

                    // A load that was waiting for this save to end starts now.
                    if(mPendingFilename != null && mPendingFilename.length() > 0) {
                        loadCache(mPendingFilename);
                        mPendingFilename = "";
                    }
                }
                return;
            }

            // A cancelled save leaves mLastSavedTime unchanged, so the next saveCurrentIfChanged
            // tries again.
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String saverFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if(saverFilename != null && saverFilename.equals(mSavingFilename)) {

                    broadcastCancelled(saverFilename);
                    mSavingFilename = "";

                    if(mPendingFilename != null && mPendingFilename.length() > 0) {
                        loadCache(mPendingFilename);
                        mPendingFilename = "";
                    }

                }
                return;
            }

            // A failed save is reported only as the generic error. The changes stay unsaved.
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String saverFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if(saverFilename != null && saverFilename.equals(mSavingFilename)) {

                    broadcastError();
                    mSavingFilename = "";

                    if(mPendingFilename != null && mPendingFilename.length() > 0) {
                        loadCache(mPendingFilename);
                        mPendingFilename = "";
                    }

                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader as a plain started service. A repeat request for the name already
     * loading is skipped. The LOADED reply takes effect only if the name is still current by then.
     */
    final void loadCache(String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(filename.equals(mLoadingFilename)) {
            return;
        }

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);

        mLoadingFilename = filename;

        startService(loaderIntent);

        if(filename.equals(mPendingFilename)) {
            mPendingFilename = "";
        }
    }

    /**
     * Receives AudioCacheLoader results. A MERGE_AND_DELETE extra marks a request from
     * loadAndMerge; any other result is a normal load started by loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loaderFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if(loaderFilename != null && loaderFilename.length() > 0) {

                    // Merge mode: the loaded map is merged with the current one, and LOADED is
                    // broadcast only if mergeFromFile succeeded. mLoadingFilename is left alone
                    // because loadAndMerge never set it.
                    if(intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.MERGE_AND_DELETE", false) == true) {
                        if(mergeFromFile(loaderFilename) == true) {
                            mLastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                        }
                    }
                    else {
                        // A normal load is applied only for the current file. switchCache with
                        // transfer merges the entries already in memory into the loaded map. If no
                        // map was registered, switchCache makes an empty one; its loadCache call
                        // is then skipped, because mLoadingFilename still holds this name until
                        // the line after.
                        if(loaderFilename.equals(mCurrentFilename) == true) {
                            switchCache(loaderFilename, true);

                            if(loaderFilename.equals(mPendingFilename)) {
                                mPendingFilename = "";
                            }

                            mLastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(loaderFilename);
                            mLoadingFilename = "";
                        }
                    }
                }
                return;
            }

            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String loaderFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if(loaderFilename != null && loaderFilename.equals(mLoadingFilename)) {

                    broadcastCancelled(loaderFilename);
                    mLoadingFilename = "";

                }
                return;
            }

            // In merge mode a missing file is only recorded as not found, so loadAndMerge will not
            // ask for it again. A missing file on a normal load is reported as an error.
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String loaderFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");

                if(intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.MERGE_AND_DELETE", false) == true) {
                    markNotFound(AudioCacheService.this, loaderFilename);
                }
                else {
                    if(loaderFilename != null && loaderFilename.equals(mLoadingFilename)) {
                        broadcastError();
                        mLoadingFilename = "";
                    }
                }
                return;
            }

            // Load errors in merge mode are dropped without a broadcast.
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String loaderFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");

                if(intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.MERGE_AND_DELETE", false) == false) {
                    if(loaderFilename != null && loaderFilename.equals(mLoadingFilename)) {
                        broadcastError();
                        mLoadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which records downloads finished for a non-current
     * cache file. Only keys still pending here change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.KEY");

                if(uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PATH");

                    // The autoplay PendingIntent travels through the updater's extras and is fired
                    // after the other cache file has been updated.
                    final boolean hasAutoPlay = intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                    if(hasAutoPlay == true) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // isPending returning true guarantees mPendingFiles is not null here.
                    if(isPending(uri)) {
                        mPendingFiles.remove(uri);
                        if(mPendingFiles.isEmpty() == true)
                            mPendingFiles = null;
                        broadcastDownloaded(uri, path);

                        mPendingDownloads--;
                        if(mPendingDownloads <= 0) {
                            mPendingDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key that is not pending is still announced, so clients learn that the
                        // file is ready.
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }

            // A cancelled or failed update only closes the pending entry. No event is sent to
            // clients.
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.KEY");

                if(uri != null && uri.length() > 0 ) {
                    if(isPending(uri)) {
                        if(mPendingFiles != null) {
                            mPendingFiles.remove(uri);
                            if(mPendingFiles.isEmpty() == true)
                                mPendingFiles = null;
                        }

                        mPendingDownloads--;
                        if(mPendingDownloads <= 0) {
                            mPendingDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.KEY");

                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        if(mPendingFiles != null) {
                            mPendingFiles.remove(uri);
                            if(mPendingFiles.isEmpty() == true)
                                mPendingFiles = null;
                        }
                        mPendingDownloads--;
                        if(mPendingDownloads <= 0) {
                            mPendingDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * One builder is created lazily on the "audio_cache" channel from onCreate and reused. Content
     * text set on it by one caller remains until another caller changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if(mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * Sent after a normal load is applied or a merge succeeds.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only for a save that finished for the file requested.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the map registered for filename current. If none is registered, a new empty map is
     * created, registered and filled by loadCache. Otherwise the callbacks are attached, the
     * entries of the previous current map are merged in when transferCache is set, and that map
     * becomes current. mCurrentFilename changes in both cases.
     */
    private void switchCache(String filename, boolean transferCache) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if(cacheMap == null) {
            mCacheMap = new AudioCacheMap(defaultCacheSize(), mDeleteCallback);
            mCacheMap.statusListener = mStatusListener;

            registerCacheMap(filename, mCacheMap);
            loadCache(filename);
        }
        else {
            cacheMap.deleteCallback = mDeleteCallback;
            cacheMap.statusListener = mStatusListener;

            if(transferCache == true && mCacheMap != null && cacheMap != mCacheMap) {
                cacheMap.mergeFrom(mCacheMap);
            }
            mCacheMap = cacheMap;
        }

        mCurrentFilename = filename;
    }

    /**
     * Folds another cache file into the current one. The map the loader registered for filename
     * absorbs the current map and becomes current under mCurrentFilename. The file is then
     * deleted, marked not found and unregistered. Example: with current "a" and merged "b", b's
     * map receives a's entries and is stored as "a", and "b" disappears. Returns false for an
     * empty or current name, or when no map is registered.
     */
    private boolean mergeFromFile(String filename) {
        if(filename == null || filename.length() <= 0 || filename.equals(mCurrentFilename)) {
            return false;
        }

        AudioCacheMap cacheMap = getCacheMap(filename);
        if(cacheMap == null)
            return false;

        if(cacheMap != null) {
            cacheMap.deleteCallback = mDeleteCallback;
            cacheMap.statusListener = mStatusListener;

            if(cacheMap != mCacheMap && mCacheMap != null) {
                cacheMap.mergeFrom(mCacheMap);
            }
            mCacheMap = cacheMap;

            registerCacheMap(mCurrentFilename, mCacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache files are kept.
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();

        if(file.exists()) {
            new FileDeleteTask(success -> {
                // The result of deleting the merged file is not used.
            }).execute(path);
        }

        markNotFound(this, filename);
        registerCacheMap(filename, null);
        return true;
    }

    /**
     * Every state change of the current map passes through here. It stamps mLastChangedTime so the
     * next save-if-changed writes it, broadcasts STATUS_CHANGE with the state name and key, and
     * then notifies the external listener if one is set.
     */
    private StatusListener mStatusListener = (String key, CacheState status) -> {

        mLastChangedTime = System.currentTimeMillis();

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.STATUS", status.name());
        broadcastIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILE", key);
        mBroadcastManager.sendBroadcast(broadcastIntent);

        if(mExternalListener != null)
            mExternalListener.onStatusChanged(key, status);
    };

    /**
     * The broadcast manager is set up first because everything below uses it. The notification
     * channel is needed from Android O on before the download notification can be shown. Each
     * receiver is registered only if it is not registered yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is missing or is the shared EMPTY instance, so state changes
        // never go to that shared map.
        if(mCacheMap == null || mCacheMap == AudioCacheMap.EMPTY) {
            mCacheMap = new AudioCacheMap(defaultCacheSize(), mDeleteCallback);
        }
        mCacheMap.statusListener = mStatusListener;

        if(mDownloaderReceiver == null) {
            final IntentFilter downloaderIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mDownloaderReceiver = new FileDownloaderReceiver();
            if(mDownloaderReceiver != null)
                mBroadcastManager.registerReceiver(mDownloaderReceiver, downloaderIntentFilter);
        }

        if(mSaverReceiver == null) {
            final IntentFilter saverIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSaverReceiver = new AudioCacheSaverReceiver();
            if(mSaverReceiver != null) {
                mBroadcastManager.registerReceiver(mSaverReceiver, saverIntentFilter);
                mSavingFilename = "";
            }
        }

        if(mLoaderReceiver == null) {
            final IntentFilter loaderIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if(mLoaderReceiver != null) {
                mBroadcastManager.registerReceiver(mLoaderReceiver, loaderIntentFilter);
                mLoadingFilename = "";
            }
        }

        if(mUpdaterReceiver == null) {
            final IntentFilter updaterIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if(mUpdaterReceiver != null)
                mBroadcastManager.registerReceiver(mUpdaterReceiver, updaterIntentFilter);
        }

    }

    /**
     * Receivers are unregistered first so no more results arrive, and then unsaved changes go to
     * the saver. The callbacks are detached because the map can still be held in the static
     * sCacheMaps after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if(mDownloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if(mSaverReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFilename = "";
        }
        if(mLoaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFilename = "";
        }
        if(mUpdaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        saveCurrentIfChanged();

        if(mCacheMap != null) {
            mCacheMap.statusListener = null;
            mCacheMap.deleteCallback = null;
        }
        mCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches by action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE use FILENAME,
     * or the current file when it is missing, and do nothing when both are empty. START_NOT_STICKY
     * means the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.START")) {


        }
        else if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0)
                cacheFilename = mCurrentFilename;
            if (cacheFilename == null || cacheFilename.length() == 0)
                return START_NOT_STICKY;

            // With ONLY_IF_CHANGED, nothing is written unless there are unsaved changes. Otherwise
            // the save is unconditional.
            if(intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ONLY_IF_CHANGED", false) == true) {
                if(hasUnsavedChanges() == true) {
                    saveFile(cacheFilename);
                }
                return START_NOT_STICKY;
            }

            saveFile(cacheFilename);
        }
        else if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0)
                cacheFilename = mCurrentFilename;
            if (cacheFilename == null || cacheFilename.length() == 0)
                return START_NOT_STICKY;

            loadCache(cacheFilename);
        }
        else if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE decides whether a file already on disk is downloaded again.
            final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.OVERWRITE", false);
            final boolean hasAutoPlay = intent.getBooleanExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT");

            download(url, overwrite, hasAutoPlay, autoplayIntent);
        }
        else if(action.equals("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");

            // A key with no file or no storage makes deleteCachedFile return false. Nothing is
            // broadcast in that case.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new binder that wraps this same service instance.
        return new ServiceBinder<>(this);
    }


    /**
     * Returns false when there is no map, the key is empty, the
     * StorageChecker.isStorageAvailable() check fails, or the entry has no file. An entry without
     * a path returns true without any change.
     */
    public final boolean deleteCachedFile(String key) {

        if(mCacheMap == null)
            return false;

        if(key == null || key.length() <= 0 || StorageChecker.isStorageAvailable() == false || hasFile(key) == false)
            return false;

        String path = mCacheMap.getPath(key);
        if(path == null || path.length() <= 0)
            return true;

        // Deletion runs asynchronously in FileDeleteTask. True is returned before it finishes, and
        // the outcome arrives later as a DELETED or ERROR broadcast.
        final File file = new File(path);

        if(file.exists()) {

            new FileDeleteTask(success -> {

                if(success) {
                    mCacheMap.setHasFile(key, false);
                    // After a successful delete the entry stays in the map, with no file and the
                    // READY state.
                    mCacheMap.setState(key, CacheState.READY);
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastError(key, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        }
        else {
            // The file is already gone, so only the cache entry is reset.
            mCacheMap.setHasFile(key, false);
            mCacheMap.setState(key, CacheState.READY);
        }

        return true;
    }

    /**
     * Each query below falls back to a neutral value once mCacheMap is null after onDestroy: an
     * empty item, -1, NONE, false or "".
     */
    public final CacheItem getCacheItem(String key) {
        if(mCacheMap != null)
            return mCacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final int getProgress(String key) {
        if(mCacheMap != null)
            return mCacheMap.getProgress(key);
        else
            return -1;
    }

    /**
     * Without a map, changing progress is silently skipped.
     */
    public final void setProgress(String key, int progress) {
        if(mCacheMap != null)
            mCacheMap.setProgress(key, progress);
    }

    public final void setProgress(String key, int progress, CacheState state) {
        if(mCacheMap != null)
            mCacheMap.setProgress(key, progress, state);
    }

    @Override
    public final CacheState getState(String key) {
        if(mCacheMap != null)
            return mCacheMap.getState(key);
        else
            return CacheState.NONE;
    }

    public final boolean isCached(String key) {
        if(mCacheMap != null)
            return mCacheMap.contains(key);
        else
            return false;
    }

    public final boolean hasFile(String key) {
        if(mCacheMap != null)
            return mCacheMap.hasFile(key);
        else
            return false;
    }

    public final String getPath(String key) {
        if(mCacheMap != null)
            return mCacheMap.getPath(key);
        else
            return "";
    }

    public final String getDisplayName(String key) {
        if(mCacheMap != null)
            return mCacheMap.getDisplayName(key);
        else
            return "";
    }

    /**
     * The cache directory comes from the current map, so it follows whichever cache file is
     * selected.
     */
    public final String getAudioCacheDir() {
        if(mCacheMap != null)
            return mCacheMap.getCacheDir();
        else
            return "";
    }

    /**
     * The full path of a downloaded file from the file name its CacheItem keeps.
     */
    public final String getFilePath(String fileName) {
        return new File(getAudioCacheDir(), fileName).getAbsolutePath();
    }

    /**
     * Example: changed at 5000 ms and saved at 4000 ms gives true; a save reported at 6000 ms
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return mLastChangedTime > mLastSavedTime;
    }

    /**
     * Downloads without overwrite and without an autoplay PendingIntent.
     */
    public final boolean download(String url, boolean hasAutoPlay) {
        return download(url, false, hasAutoPlay, null);
    }

    /**
     * Returns true when the key is already pending, when the file is already on disk, or when a
     * new download was started. Returns false with no map, an empty url, or no storage. Example:
     * hasFile is true but the file was removed, so success stays false and a new download starts.
     */
    public final boolean download(String url, boolean overwrite, boolean hasAutoPlay, PendingIntent autoplayIntent) {
        if(isPending(url))
            return true;

        boolean success = false;

        if(mCacheMap != null && url != null && url.length() > 0) {

            if(overwrite == false && mCacheMap.hasFile(url)) {
                final String path = mCacheMap.getPath(url);
                if(new File(path).exists()) {
                    mCacheMap.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    success = true;
                }
            }

            if(success == false && StorageChecker.isStorageAvailable() == true) {

                mCacheMap.setState(url, CacheState.QUEUED);

                // The directory must exist before the downloader writes into it; if it already
                // exists, nothing changes.
                new File(mCacheMap.getCacheDir()).mkdirs();

                // A new file name is assigned before starting, so an overwrite writes to a fresh file.
                // The TO_PATH extra is then read back from the map.
                final String filename = mCacheMap.newFileName(url);
                mCacheMap.setFileName(url, filename);

                final Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", url);
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TO_PATH", mCacheMap.getPath(url));
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", hasAutoPlay);
                // Tags the request with the current cache file, so a result that arrives after the
                // cache was switched goes to AudioCacheUpdater instead of the new map.
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUDIO_CACHE_FILENAME", mCurrentFilename);
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.OVERWRITE", false);

                // The downloader is given text/html as the only MIME type it must not accept.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The download is counted as pending before its DOWNLOADING broadcast can arrive.
                startService(downloaderIntent);
                addPending(url);
                // Raised only for a download that really starts, since only those end with a
                // result that lowers the count again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                );

                success = true;
            }
        }

        return success;
    }

    public final void setHasFile(String key, boolean hasFile) {
        if(mCacheMap != null)
            mCacheMap.setHasFile(key, hasFile);
    }

    public final void setState(String key, CacheState state) {
        if(mCacheMap != null)
            mCacheMap.setState(key, state);
    }

    /**
     * Null for an empty name, before anything was registered, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() <= 0)
            return null;

        if(sCacheMaps == null)
            return null;

        return sCacheMaps.get(filename);
    }

    /**
     * The path of the key's downloaded file in any registered map, or null when none has one.
     */
    static String getDownloadedPath(String key) {
        if(sCacheMaps == null)
            return null;

        // Maps are visited in the ConcurrentHashMap's unspecified order, so if several maps have
        // the file, any one of their paths may be returned.
        for(AudioCacheMap cacheMap : sCacheMaps.values()) {
            if(cacheMap.hasFile(key) && new File(cacheMap.getPath(key)).exists())
                return cacheMap.getPath(key);
        }
        return null;
    }

    /**
     * Same name: nothing happens. With a current file, that map is saved under its old name and
     * the new file's map becomes current without taking the old entries. With no file selected
     * yet, the entries made so far move into the selected file's map. Example: downloads made
     * before the first selectCache("x") end up in x's map.
     */
    public final void selectCache(String filename) {
        if(filename.length() <= 0)
            return;

        if(mCacheMap != null) {

            if(filename.equals(mCurrentFilename) == true)
                return;

            if(mCurrentFilename != null && mCurrentFilename.length() > 0) {
                saveCurrentCache();
            }
            else {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * Starts the loader in merge mode. The name is skipped when it is empty, already recorded as
     * not found, or the current file. mLoadingFilename is not set, so several merges can run at
     * once.
     */
    public final void loadAndMerge(String filename) {
        if(filename.length() <= 0 || isNotFound(this, filename) == true || filename.equals(mCurrentFilename)) {
            return;
        }

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME", filename);
        loaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.MERGE_AND_DELETE", true);

        startService(loaderIntent);
    }

    /**
     * Always saves the current map, even when the name given is not the current file's, as a
     * SAVE_CACHE with an explicit FILENAME can request.
     */
    private void saveFile(final String filename) {
        startSaver(filename, mCacheMap);
    }

    final boolean isPending(String uri) {
        if(mPendingFiles == null)
            return false;

        return (uri != null) && mPendingFiles.contains(uri);
    }

    /**
     * Creates the set on first use, since mPendingFiles is null whenever nothing is pending.
     */
    private void addPending(String uri) {
        if(mPendingFiles == null) {
            mPendingFiles = new ArraySet<>();
        }
        mPendingFiles.add(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state and pending count change later,
     * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if(mCacheMap != null && key != null && key.length() > 0) {
            final CacheState status = mCacheMap.getState(key);
            if(status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                final Intent downloaderIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", key);
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUDIO_CACHE_FILENAME", mCurrentFilename);

                startService(downloaderIntent);
            }
        }
    }
}

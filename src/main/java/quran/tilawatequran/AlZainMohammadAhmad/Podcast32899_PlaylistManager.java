/*
 * Runs playlist requests one at a time on a worker thread: it loads a stored playlist file,
 * expands the current playlist from string-array resources, and saves a playlist to a file. Each
 * request moves a status through PlaylistStatus. The status is kept both in a field and in shared
 * preferences, so static queries can read it, and each request ends with a local broadcast of
 * success or error. Results go into a static playlist, shared through getCurrentPlaylist and
 * setPlaylist, and to AudioService. Cancel requests are caught on the main thread in
 * onStartCommand, which sets flags and object states that the worker checks after each step.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast32899_PlaylistManager extends IntentService {
    /**
     * Volatile because it is set by a cancel request on the main thread in onStartCommand and read
     * by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the current status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current store and expander are replaced on each request. They are volatile so that
     * onStartCommand and onDestroy, on the main thread, see the instance the worker is using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance. It is shared
     * by the podcast list and the episode screen through getCurrentPlaylist and setPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * IntentService gives this name to its worker thread, and requests run on that thread one at a
     * time in arrival order.
     */
    public Podcast32899_PlaylistManager() {
        super("Podcast32899_PlaylistManager");
    }

    /**
     * Every action and broadcast name below begins with this prefix, so other components can use
     * getPrefix to match this manager's intents.
     */
    static final String ACTION_BASE = "quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.";
    public static String getPrefix() {
        return ACTION_BASE;
    }

    /**
     * The four request actions; CANCEL is acted on in onStartCommand, not onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Podcast32899 segment, so senders must use
     * these constants rather than build keys from getPrefix.
     */
    private static final String EXTRA_BASE = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * 24 times 3600 is computed in int as 86,400, and multiplying by 1000L moves the result into
     * long.
     */
    private static final long ONE_DAY = 24 * 3600 * 1000L;

    /**
     * The intent names this class explicitly, so starting it always reaches this service with the
     * load action and filename.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 switches off the staleness check in loadPlaylist. An intent without this
        // extra falls back to ONE_DAY (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the in-memory field, so other components can query it
     * even when this service is not running.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when no status has ever been saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in saveStatus; both use the key STATUS.
        SharedPreferences prefs = context.getSharedPreferences("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes to the same preferences file that getStatus reads; only setStatus calls it.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * True while a load or an expansion is under way, whose broadcast will bring the playlist.
     */
    static boolean isLoaded(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is under way, which writes the playlist file itself.
     */
    static boolean isSaved(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Judged from the persisted status, like the two queries above.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance, before any intent is handled, because every broadcast sent
        // from onHandleIntent goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads are marked cancelled when the service
        // is torn down.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // Unlike the store check above, this one ignores status, so a pending or running expander
        // is always cancelled on teardown.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoaded reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation outranks a loaded result: a playlist read before the cancel
                    // arrived is discarded and reported as an error.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING and the filename, but no
                        // playlist id.
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // The broadcast carries only the filename and the id, not the playlist
                            // object.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here carries the reason no playlist was returned, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before any work, so isExpanding, isLoaded and isSaved all
                // report true until the request ends.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Snapshot of the static field, so a concurrent setPlaylist cannot switch
                // playlists partway through expanding.
                Playlist currentPlaylist = loadedPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four resource ids must be supplied by the caller; 0 is only the default
                    // for a missing extra.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still passes this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier ends the request here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // A null Resources leaves result null, which ends in ERROR_EXPANDING
                        // below.
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from id and folder only, so the remaining
                            // metadata is copied across below. The detail screen's class name
                            // lets the episode screen find its list in the audio service.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                // A missing resource id, left at 0, makes getStringArray throw
                                // Resources.NotFoundException, and nothing here catches it.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.expandMode = currentPlaylist.expandMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.detailActivityClassName = currentPlaylist.detailActivityClassName;

                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and the built playlist becomes the result.
                                result = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation outranks a built result, as with loading.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before any receiver of the
                        // broadcast does.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers read the expanded
                            // playlist.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (shouldSavePlaylist) {
                            // The file written is the one named in this expand request, not the
                            // file of an earlier load.
                            savePlaylist(result, filename);
                        }
                    } else {
                        // A null result ends in ERROR_EXPANDING, and the error carries the id of
                        // the playlist that was being expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared static playlist holds at this moment.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread right away.
            // onHandleIntent would only see it after the running request finishes.
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never reset, so on this instance every later load reports
                // CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING.
                cancelled = true;
                if (playlistStore != null) {
                    // A load in progress is marked cancelled through its store's state.
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id ends the service even with requests still queued.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the in-memory status, used in broadcasts, and the persisted status, used by the static
     * queries, in step.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the write, so a broadcast sent right after carries the same
        // status as the preferences.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A new store for each load replaces the field, so a cancel reaches the load in progress
        // and not an earlier one.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long start = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store was cancelled without failing, neither branch runs: the status
                // stays LOADING, null is returned, and the caller then reports CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAge of ONE_DAY and a file last modified 25 hours before
                    // start, age is 90,000,000 ms, which exceeds 86,400,000 ms, so the playlist is
                    // STALE. A negative age means a timestamp in the future and is also treated as
                    // stale.
                    long age = start - playlistStore.lastModified;
                    // With a maxAge of 0, as buildLoadIntent sets, the playlist is always read
                    // whatever its age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A stale playlist is not read, so null is returned and the caller
                        // broadcasts PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If readPlaylist throws, result stays null and the IOException handler
                        // sets ERROR_LOADING.
                        result = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException handler, since FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sent only by savePlaylist after a successful write, with the name of the file written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included. Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must already hold the error state, since its name is read here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Replaces the shared playlist without any broadcast, and the next save or expand request
     * works on it.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Null until a load, an expand or setPlaylist has stored a playlist in this process.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Every path that does not return after a successful write ends in ERROR_SAVING and an error
     * broadcast. This covers a null playlist, a null or empty filename, and a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Example: a save request with no filename extra arrives here with null, skips the write,
        // and reports ERROR_SAVING with no filename in the broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces playlistStore, and onDestroy leaves it alone while the status
            // is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver calling getStatus sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename goes into the error broadcast only when it is not null, and no playlist id
        // is sent.
        broadcastError(filename, null);
    }
}

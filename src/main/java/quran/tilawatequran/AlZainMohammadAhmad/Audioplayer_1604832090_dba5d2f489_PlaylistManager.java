/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts. Each job moves a status value through setStatus, which keeps it both
 * in a field and in shared preferences. That lets the static isLoading, isSaving and isExpanding
 * checks answer from any context without a service instance. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which a later expand or save job reads, so an expand needs a
 * prior load or setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the
 * calling thread and flag the loader or expander that the worker thread may be running.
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

@SuppressWarnings("HardCodedStringLiteral")
public class Audioplayer_1604832090_dba5d2f489_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are all built from getPrefix(), so they share one namespace, and
     * a receiver must match these exact strings.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the shared preferences file that holds the last status under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832090_dba5d2f489.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day, 86,400,000 ms, used as the load job's max age when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the service's worker thread and writes these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance that stops once its queue empties, and it is
     * shared with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604832090_dba5d2f489_PlaylistManager()
    {
        // The IntentService gives this name to the worker thread that runs onHandleIntent.
        super("Audioplayer_1604832090_dba5d2f489_PlaylistManager");
    }

    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604832090_dba5d2f489_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix()
    {
        return "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832090_dba5d2f489.PlaylistManager.";
    }

    /**
     * Loads a playlist from a specified file if the playlist is newer than the max age specified in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns null when loading is cancelled, fails, finds the file stale or missing, or hits
        // an I/O error. Status stays LOADING when the store reports cancel without throwing, and
        // becomes ERROR_LOADING when it reports failure.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // Taken before load() so the time spent loading is not counted in the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (! loader.isCancelled())
                {
                    if (! loader.hasFailed())
                    {
                        long age = now - loader.lastModified;

                        // With a max age of one day and a file written an hour ago, age is
                        // 3,600,000, which is within 86,400,000, so the file loads as FRESH. A
                        // negative age, from a modification time later than now, counts as STALE
                        // unless the age limit is off.
                        if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                        {
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist before onHandleIntent sends the
                            // loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                    }
                    else
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status the worker last stored rather than the field, so it works from any
     * ContextWrapper; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts stay inside this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from the status, which each caller sets just before
        // calling.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call on another thread sees the
                // new value once setStatus returns.
                editor.commit();
            }
        }

    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the store and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error status below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as both loading and saving, since an expand job may end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store used for saving is left to finish; only a load that is still running or pending
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoading is true for the whole job, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

                if ((filename != null) && ! "".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over the load result, so a playlist
                    // read before the cancel is dropped and not broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            Intent failureIntent = new Intent();
                            failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            failureIntent.putExtra(EXTRA_STATUS, status.name());
                            failureIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failureIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty filename ends the job here without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever the last load, expand or setCurrentPlaylist left.
                // With none, the job ends as ERROR_EXPANDING with no id.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;

                if (basePlaylist != null)
                {
                    playlistId = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save even when the flag is set.
                    final boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // A cancel received before this point stops the job before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);

                            if (expander != null)
                            {
                                // The four arrays are read by resource id and passed together to
                                // expand.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the base playlist so the expanded one
                                // keeps its title, description, album, artist and artwork.
                                expander.title = basePlaylist.title;
                                expander.description = basePlaylist.description;
                                expander.album = basePlaylist.album;
                                expander.artist = basePlaylist.artist;
                                expander.artwork = basePlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result it produced.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the base playlist, so later save or expand jobs use the
                                // expanded one.
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }

                            // Runs in the same job after the expanded broadcast, so the status
                            // then moves on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; savePlaylist reports an error when there is
                // none.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job that is already running instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the rest of this instance's life, and load and expand
                // jobs that still run on it check the flag and end as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

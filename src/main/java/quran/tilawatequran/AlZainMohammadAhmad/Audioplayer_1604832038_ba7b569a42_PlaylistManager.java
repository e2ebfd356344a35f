/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a
 * stored playlist through Playlist.PlaylistStore, rejects it when older than a maximum age, and
 * keeps it in the static currentPlaylist. An expand takes currentPlaylist and feeds string-array
 * resources to Playlist.PlaylistExpander, optionally saving the result, and a save writes
 * currentPlaylist to a file. Each status change is kept in a field and in SharedPreferences, so
 * other components can poll it through the static helpers. Cancel intents are intercepted in
 * onStartCommand so they can flag the running loader or expander.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604832038_ba7b569a42_PlaylistManager extends IntentService
{
	// Actions
	private static final String ACTION_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832038_ba7b569a42.PlaylistManager.";
	/**
	 * Actions whose names contain "action." are requests handled by onHandleIntent; those
	 * containing "broadcast." are the results sent back, all sharing the prefix that
	 * getActionPrefix exposes.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// For checking status
	private static final String PREFS_NAME = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832038_ba7b569a42.PlaylistManager";
	/**
	 * The status lives under this single key in a private preferences file, written by saveStatus
	 * and read back by getStoredStatus.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the most recent store and expander so that onDestroy and a cancel request can
	 * reach work that is still in progress.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives the service instance; a load or expand replaces it only on
	 * success, and expand reads it as its input.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1604832038_ba7b569a42_PlaylistManager()
	{
		super("Audioplayer_1604832038_ba7b569a42_PlaylistManager");
	}

	/** Static convenience method to create a playlist load intent */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent= new Intent(Audioplayer_1604832038_ba7b569a42_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604832038_ba7b569a42_PlaylistManager.class);
		intent.putExtra(Audioplayer_1604832038_ba7b569a42_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// loadPlaylist tests the age only when maxAge > 0, so passing 0 accepts a stored copy of
		// any age instead of the one-day default.
		intent.putExtra(Audioplayer_1604832038_ba7b569a42_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // don't check timestamp
		return intent;
	}

	/** Convenience method to get action name prefix */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is left alone;
		// otherwise a pending or running load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state= Playlist.PlaylistStore.State.CANCELLED;
		}

		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
			this.builder.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect during a long load or expand instead of waiting behind it; the intent is still
		// queued and reaches the empty cancel branch.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				this.cancelled= true;
				if (this.loader != null)
					this.loader.state= Playlist.PlaylistStore.State.CANCELLED;

				if (this.builder != null)
					this.builder.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action= intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename= intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is one day.
			long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist= loadPlaylist(filename, maxAge);

			// loadPlaylist also returns null for a cancelled load, so this check must come first
			// or a cancel would be reported as PLAYLIST_NOT_LOADED. A builder left cancelled by an
			// earlier expand also makes this load count as cancelled.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent loadedIntent= new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Assigned only here on success, so a failed or stale load leaves the previous
					// playlist in place.
					currentPlaylist= playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				Intent notLoadedIntent= new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				this.broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist= null;

			// The static is copied to a local so a concurrent setCurrentPlaylist cannot change the
			// input partway through the expand.
			Playlist unexpandedPlaylist= currentPlaylist;
			String playlistId= null;

			if (unexpandedPlaylist != null)
			{
				playlistId = unexpandedPlaylist.id;
				// Each id defaults to 0 when the extra is absent, and Resources.getStringArray
				// throws NotFoundException for an id that does not exist, so callers must supply
				// all four.
				int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving whatever the flag says. A null filename passes
				// this test, so with the flag set savePlaylist is called and reports ERROR_SAVING.
				boolean saveAfter= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources resources= getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id, folder and existing
						// lists; the resource arrays are then passed to expand.
						this.builder= new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
						if (this.builder != null)
						{
							String[] files= resources.getStringArray(filesResId);
							String[] titles=resources.getStringArray(titlesResId);
							String[] descriptions=resources.getStringArray(descriptionsResId);
							String[] trackTypes=resources.getStringArray(trackTypesResId);

							this.builder.unexpandedFileNames= unexpandedPlaylist.files;
							this.builder.unexpandedDescriptions= unexpandedPlaylist.descriptions;
							this.builder.unexpandedTitles= unexpandedPlaylist.titles;
							this.builder.unexpandedTrackTypes= unexpandedPlaylist.trackTypes;

							playlist= this.builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns because a cancel from onStartCommand can arrive
				// while it runs.
				if (this.builder != null && this.builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent expandedIntent= new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist= playlist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving happens after the EXPANDED broadcast, so listeners always hear of the
					// expansion before the save result.
					if (saveAfter)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Without a loaded playlist there is nothing to expand, so the error carries
				// neither filename nor playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist reports ERROR_SAVING if currentPlaylist is null or the filename is
			// missing or empty.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/** Loads a Playlist when running on a background thread */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// A new store replaces the field on every load so that a cancel reaches the load now
		// running.
		this.loader= new Playlist.PlaylistStore();
		if (this.loader == null) return null;
		Playlist playlist= null;
		PlaylistStatus status;
		try
		{
			// Captured before loading so the age below is measured from when the request started.
			long timestamp= System.currentTimeMillis();  // for measuring how long we're cached

			this.loader.load(this, filename);

			if (this.loader.isCancelled())
			{
				return playlist;
			}
			else
			{
				// A failed store yields null with the status ERROR_LOADING.
				if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				else
				{
					// timestamp now holds the stored copy's age. For example, with maxAge one day
					// (86,400,000 ms) and lastModified two days ago, the age is 172,800,000, which
					// exceeds maxAge and gives STALE; a lastModified in the future gives a
					// negative age, also STALE.
					timestamp-=this.loader.lastModified;  // find how long ago we loaded this playlist

					if (maxAge > 0 && (timestamp < 0 || timestamp > maxAge))  // cached playlist is stale
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					else
					{
						playlist= this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified only for a fresh read, never for stale, failed
						// or cancelled loads.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			return playlist;
		}
		catch (FileNotFoundException x)
		{
			// A missing file becomes NOT_FOUND, which the load branch forwards in the
			// PLAYLIST_NOT_LOADED broadcast.
			status= PlaylistStatus.NOT_FOUND;
		}
		catch (IOException x)
		{
			x.printStackTrace();
			status= PlaylistStatus.ERROR_LOADING;
		}
		// Both catch paths end here with a null playlist, after setting the status that the
		// caller's broadcast reports.
		setStatus(status);
		return playlist;
	}

	/**
	 * Attempts to save a Playlist to storage and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);

			// The field is replaced with a store wrapping the playlist; onDestroy leaves it
			// uncancelled while the status is SAVING.
			this.loader= new Playlist.PlaylistStore(playlist);
			if (this.loader == null) return;

			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException x)
			{
				// fall through
				x.printStackTrace();
			}
		}
		// Reached both for invalid input and for an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus value= PlaylistStatus.UNKNOWN;

		SharedPreferences sp= context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; the UNKNOWN default matters only when the key is absent.
			value= PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These read the stored status rather than the field, so callers need no service instance;
		// the value persists across runs, so an operation that never set a final status leaves its
		// in-progress state behind.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status= getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status= getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist= playlist; }


	/** Saves the status to SharedPreferences */
	private void saveStatus(String settingName, PlaylistStatus value)
	{
		SharedPreferences sp= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor= sp.edit();
			if (editor != null)
			{
				editor.putString(settingName, value.name());
				// commit writes synchronously, so getStoredStatus called after setStatus sees the
				// new value; this is acceptable because setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus value)
	{
		// The field is set first because broadcastError and the PLAYLIST_NOT_LOADED intent read it
		// to report why the operation ended.
		this.status= value;
		saveStatus(PREFS_KEY_STATUS, value);
	}

	/* Broadcast a PLAYLIST_SAVED message */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent= new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/* Broadcast an ERROR message */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent= new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status sent is whatever the caller set just before, such as CANCELLED_EXPANDING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
}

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so the static checks can read it from any
 * context, and results go out as local broadcasts.
 */
public class Audioplayer_1604832072_d7c7903c48_PlaylistManager extends IntentService {

	/**
	 * Pattern for playlist manager broadcast actions.
	 */
	private static final String ACTION_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832072_d7c7903c48.PlaylistManager.";

	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * Expands the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Signals all threads to stop what they are doing.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast manager used for sending broadcasts to clients of this service.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current playlist manager status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Create the intent to launch this service with.
	 *
	 * @param context  the context to use.
	 * @param filename the playlist file to load.
	 * @return the intent create.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A maximum age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent falls back to MAX_AGE_PLAYLIST, which is one day.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604832072_d7c7903c48_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Get the current playlist.
	 *
	 * @return the current playlist, null if none.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it outlives any one service instance and is shared with every
		// caller in the process.
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 *
	 * @param playlist the current playlist, null if none.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist manager status.
	 *
	 * @return the current playlist manager status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Reads the persisted status, not the instance field, so it works without a running
		// service. Returns UNKNOWN when no status has been written yet.
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Check if the current playlist is being expanded.
	 *
	 * @return true if the current playlist is being expanded, false if not.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the current playlist is being loaded.
	 *
	 * @return true if the current playlist is being loaded, false if not.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and, below, as saving, because an expansion may end with a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the current playlist is being saved.
	 *
	 * @return true if the current playlist is being saved, false if not.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create a new playlist manager worker.
	 */
	public Audioplayer_1604832072_d7c7903c48_PlaylistManager() {
		super("Audioplayer_1604832072_d7c7903c48_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not mark a save
		// in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent runs queued intents one at
			// a time and would see the cancel only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so later load and expand intents on this
				// instance also report cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_PLAYLIST);
				// A null or empty name reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// a cancel request may have arrived while loading
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra tells apart STALE, NOT_FOUND and ERROR_LOADING.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before broadcasting, so
								// receivers calling getCurrentPlaylist already see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String filename;
				// A local copy keeps one playlist for the whole expansion even if the static field
				// changes meanwhile.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistId = playlist.id;

					// All four array resource ids must be supplied, because 0 is not a valid
					// resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name. A null name passes here, but
					// savePlaylist rejects it as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {


								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The builder is seeded with the current entries before expand
								// applies the resource arrays.
								expander.title = playlist.title;
								expander.unexpandedFileNames = playlist.files;
								expander.unexpandedTitles = playlist.titles;
								expander.unexpandedDescriptions = playlist.descriptions;
								expander.unexpandedTrackTypes = playlist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during expand or build takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving happens after the expanded broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any work so that onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reports ERROR_SAVING when the playlist is null, the name is null or empty, or writing
	 * throws. Reports SAVED otherwise. It replaces the loader field, which a cancel then targets.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. A cancelled
	 * load leaves the status at LOADING, a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The clock is read before loading. For example, with maxAge 86,400,000 and a file
				// modified 25 hours earlier, age is 90,000,000 and the result is STALE. A negative
				// age, meaning a modification time ahead of the clock, is also STALE.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.lastModified;
					// a positive maximum age rejects playlists older than it
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;

			} catch (FileNotFoundException fnf) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}

		return playlist;
	}

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus statusValue) {
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusValue.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current field. The file name and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the action prefix.
	 *
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MAX_AGE_PLAYLIST = 24L * 60L * 60L * 1000L;

	/**
	 * Defines that playlist manager was unable to load or save the playlist, or create a new one.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Defines that a new playlist was loaded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Defines that a new playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Defines that a playlist was expanded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Defines that a playlist was saved successfully.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action code to ask the service to load an audio stream.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action code to ask the service to save an audio stream.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action code to ask the service to expand the audio stream.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action code to cancel current operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra code for the status in an error.
	 */
	public static final String EXTRA_STATUS = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.STATUS";

	/**
	 * Extra code for the file name.
	 */
	public static final String EXTRA_FILENAME = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME";

	/**
	 * Extra code for resource of file names.
	 */
	public static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra code for resource of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra code for resource of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra code for resource of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra code for the playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra code whether to save the playlist after it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Extra code for the maximum age in milliseconds of a loaded playlist.
	 */
	public static final String EXTRA_MAX_AGE = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of private shared preferences.
	 */
	public static final String SHARED_PREFS = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832072_d7c7903c48.PlaylistManager";

	/**
	 * Name of preference to store the service status.
	 */
	public static final String PREF_STATUS = "STATUS";
}

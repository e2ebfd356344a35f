/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent action and reporting each outcome as a local broadcast. Every
 * step goes through setStatus, which keeps the status in a field and also writes it to shared
 * preferences, so the static query methods can read it from any context without a service
 * instance. Expand and save work from a playlist held in a static field, set by a successful load
 * or expansion or by setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the volatile fields that the worker checks around loading and expanding.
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

public class Audioplayer_1604832058_2ae2c1fce7_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built from this prefix, which getPrefix also returns.
	 */
	private static final String PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832058_2ae2c1fce7" + ".PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Receivers match on these action strings, and every outcome broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SOURCE_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_SOURCE_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_SOURCE_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SOURCE_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Maximum age of a stored playlist for ACTION_LOAD; zero or less accepts any age, and a
	 * missing extra defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new store is made for each load or save; onStartCommand and onDestroy cancel it by setting
     * its state to CANCELLED.
     */
    private volatile Playlist.PlaylistStore loader;
	
	private static final String SHARED_PREFS_NAME = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832058_2ae2c1fce7.PlaylistManager";
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance that IntentService stops once its queue is
	 * empty; expand and save read it, while load and expand replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a cancel intent; load checks it after loading, and expand checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1604832058_2ae2c1fce7_PlaylistManager() {
		super(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of zero makes loadPlaylist accept the stored file at any age, unlike an intent
	 * without the extra, which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns the playlist only when the store finished without cancel or failure and its age fits
	 * maxAgeMillis. Otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or
	 * leaves the status at LOADING if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {				
		loader = new Playlist.PlaylistStore();
		
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when this call began.
				long timestamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = timestamp - loader.lastModified;
						// Any age outside 0..maxAgeMillis counts as stale. With a maxAge of
						// 86400000, a file modified two hours earlier (age 7200000) is FRESH,
						// while one stamped in the future has a negative age and is STALE.
						if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService gets the playlist here, ahead of the loaded broadcast
							// that onHandleIntent sends.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors, so the not-loaded broadcast
				// can carry NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers even when no service
	 * instance exists; with no stored key it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
    private void broadcastPlaylistSaved(String filename) {            	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);            	
    }
	
	/**
	 * Sends the status field as the error code, so setStatus must come first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, which is acceptable because this runs on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {	
		Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * On success it reports SAVED and sends a saved broadcast. A null playlist, a null or empty
	 * filename, or an IOException all reach ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
	    	// While the status is SAVING, onDestroy leaves the store running.
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistStore(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every state change goes through here, so the field and the stored preference stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// saving is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time in arrival order, so a load, an expand and a
	 * save sent together run in that order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {		        		        		        
		        setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
	        	// ERROR_LOADING is set before broadcastError, so the error carries that status.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
	        		return;
	        	}
		        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        // Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
		        // a playlist was read.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		        	return;
		        }
	        	// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
	        	if (playlist == null) {
	        		Intent notLoadedIntent = new Intent();
	        		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	        		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        		localBroadcastManager.sendBroadcast(notLoadedIntent);
		    		return;
	        	}
		    	Intent loadedIntent = new Intent();
		    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The current playlist is replaced before loadedIntent is passed on, so any reader of
		    	// getCurrentPlaylist sees the new one.
		    	setCurrentPlaylist(playlist);
		    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    	// The broadcast carries only the filename and the id; receivers fetch the playlist
		    	// itself through getCurrentPlaylist.
		    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            localBroadcastManager.sendBroadcast(loadedIntent);
	        } else if (ACTION_EXPAND.equals(action)) {	        	
		        setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = getCurrentPlaylist();
	        	if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = playlist.id;
	        	// Each extra names a string-array resource, passed to expand in the order files,
	        	// titles, descriptions, track types.
	        	int filesResId = intent.getIntExtra(EXTRA_SOURCE_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_SOURCE_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_SOURCE_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_SOURCE_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saving needs the flag and a filename that is not empty. A missing filename still
	        	// passes this test, and savePlaylist then ends in ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        Playlist expandedPlaylist = null;
	        	// Only the cancel flag is checked before expanding; the expander's own cancel
	        	// state is checked after it.
	        	if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
	        	} else {
		        	if (playlist != null) {
		        		Resources res = getResources();
		        		if (res != null) {		        			
		        			// The expander receives the current playlist's id, folder, title,
		        			// description, artist, album and artwork before expand runs.
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		        			if (expander != null) {
			        			String[] filesArray = res.getStringArray(filesResId);
			        			String[] titlesArray = res.getStringArray(titlesResId);
			        			String[] descriptionsArray = res.getStringArray(descriptionsResId);
			        			String[] trackTypesArray = res.getStringArray(trackTypesResId);
		    					expander.title = playlist.title;
		    					expander.description = playlist.description;
			        			expander.artist = playlist.artist;
			        			expander.album = playlist.album;
			        			expander.artwork = playlist.artwork;
		            			expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		            		}
		        		}
		        	}
	        	}
	        	// A cancel that arrives during expand or build wins over a built result. The
	        	// expanded playlist is dropped and the current playlist stays unchanged.
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	}
	        	// On success the order is: set EXPANDED, notify AudioService, replace the static
	        	// playlist, then broadcast. A requested save runs last.
	        	if (expandedPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(expandedPlaylist);
	        		if (expandedPlaylist != null) {
		        		Intent expandedIntent = new Intent();
		        		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		setCurrentPlaylist(expandedPlaylist);
		        		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            localBroadcastManager.sendBroadcast(expandedIntent);
	        		}
	                if (saveAfterExpanding) {
	                	savePlaylist(expandedPlaylist, filename);
	                }
	        	} else {
	        		// The error carries the id of the playlist that was current before the expand
	        		// attempt.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
		        // savePlaylist sets SAVING again and saves whichever playlist the last load or
		        // expand left in the static field.
		        setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));		        	
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no id stops the service at once, and IntentService then quits its
				// worker looper, dropping the intents still queued.
				stopSelf();
			}
		}		
		// The superclass also queues the cancel intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}

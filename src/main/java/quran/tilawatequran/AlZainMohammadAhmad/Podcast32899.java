/*
 * Shows a list of podcast episodes in a RecyclerView and drives playback, download caching,
 * ringtone setting and track-info dialogs from that list. The activity binds to an audio playback
 * service and an audio cache service in onStart and releases both in onStop. Those bound
 * references feed the list adapter, the per-row context menu and a background CacheSyncTask that
 * matches cache states against the files on storage. The playlist is loaded, expanded and saved by
 * a separate playlist-manager service that answers through local broadcasts, and the inner
 * receivers turn those answers into adapter refreshes and hand-offs to the playback service.
 * Setting a ringtone and fetching track info both span several callbacks, so their progress is
 * carried in fields and, for track info, in the saved-instance bundle.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own playback controls and as the adapter's episode-click and
 * context-menu callback; refreshAdapter passes this activity into the PlaylistAdapter constructor
 * three times for those roles.
 */
public class Podcast32899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator, AudioEvents.PlaylistChangeListener, AudioEvents.CacheChangeListener {

    /**
     * One ParentChecker shared by every instance of this activity, because it is static;
     * isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily from R.id.track_title by setStatusText; playTrack and onStop set it back to
     * null so the next status update finds the view again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Kept so the last status message can be written under STATUS_TEXT_KEY in onSaveInstanceState
     * and shown again by onCreate.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string-array resource rather
        // than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int lightColor) {
        // A primary color of -1 means the swatch gave no color, so the toolbar color set earlier
        // stays as it is.
        if (primaryColor != -1)
            this.toolbarColor = primaryColor;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad work, a banner is loaded into the contentAdLayout
        // container of this screen; onCreate does the same once at creation.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set only by audioConnection's callbacks, so it is true only between onServiceConnected and
     * onServiceDisconnected or onStop.
     */
    private boolean audioBound;
    /**
     * Set when a bind to the audio service has been issued; onStart uses it to avoid a second bind
     * and onStop uses it to decide whether unbindService must be called.
     */
    private boolean audioStarting;
    /**
     * Same pattern as audioBound, for the cache service connection.
     */
    private boolean cacheBound;
    /**
     * Same pattern as audioStarting: marks that the cache service was started and bound, so onStop
     * knows to unbind.
     */
    private boolean cacheStarting;
    /**
     * When true, track 0 is played once both the playlist and the audio service are available;
     * onCreate starts it at false and the playback paths clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32899_activity_title);
    }


    /**
     * Filled from the binder in audioConnection; stays set after a disconnect and is cleared only
     * in onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Filled from the binder in cacheConnection and cleared in onStop after unbinding; menu
     * building and the download actions fall back to sending intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; null means "not registered", which keeps onStart from registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Non-null only while the options menu keeps the refresh item, which happens when needRefresh
     * is true; the spinner is shown by expanding this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that the manager must expand; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show the spinner as soon as refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives restarts through
     * NEED_REFRESH_EXTRA.
     */
    private boolean needRefresh;

    /**
     * Lowercases the literal "Podcast", so the result is "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Wraps the play intent in a service PendingIntent; callers pass a fresh request code because
     * PendingIntents that differ only in extras are treated as the same one, and a shared code
     * would let a later track replace an earlier one.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast32899.buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService with the track index, player type 2, the playlist
     * id when a playlist is given, the playlist manager prefix, an optional title, and a nested
     * PendingIntent that loads this screen's playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32899_PlaylistManager.getPrefix());
        // A null or empty title is left out of the intent rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TITLE", title);
        }
        Intent loadIntent = Podcast32899_PlaylistManager.buildLoadIntent(context, "Podcast32899_playlist.json");
        // RequestCodeGenerator.next supplies a new request code on each call, so every play intent
        // carries its own load PendingIntent rather than one shared by all.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    int screenIndex = -1;
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int pendingLaunchFlags = -536870913;
    private int pendingSeekFlags = -536870913;
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    private int toolbarColor;


    /**
     * Builds the share text for one item. With title "T", album "A", artist "B" and a year, the
     * result is "T (A, B, date) uri" inside the listening_to string; with no metadata it is "T
     * uri"; with no title it is just the uri; a null item gives the listening_to string around an
     * empty text.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.dateText;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or date is
                // present, and each field is separated by ", " only when a field before it was
                // written.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date, so a raw stored date never reaches the share text.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space always separates the title part
                // from the uri.
                if (title.length() > 0)
                    title += " ";
                description = title + audioItem.uri; // add file name
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // Every result goes through the listening_to format string, so even an empty description
        // yields non-empty text from that resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * The request code and track are kept in fields because the permission answer comes back
     * later, in onRequestPermissionsResult. Every path out clears them to -1 again.
     */
    private void requestStorageThenSetRingtone(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        // The request code passed with the permission request, 1 to 3, stands for a ringtone kind.
        // onRequestPermissionsResult reads it back to choose the ringtone kind.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user is asked first and the
            // permission request is sent only on OK, reusing the stored request code so
            // onRequestPermissionsResult can match it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast32899.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, and any button other than OK, drops the pending
                                    // request so a later permission result cannot act on a stale
                                    // track.
                                    case DialogInterface.BUTTON_NEGATIVE: default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code (1, 2 or 3) is returned unchanged in
                // onRequestPermissionsResult, which is how the ringtone kind survives the system
                // permission dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // request codes 1..3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous set, so onActivityResult sees no pending request
            // later.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Answers the storage permission request for codes 1 to 3 using the track stored in
     * pendingPermissionTrack; an empty grantResults array, as when the request is interrupted, or
     * a denial sets nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset on every path, handled or not, so one permission answer can never be applied
        // twice.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Code 50 is the write-settings screen launched by requestWriteSettingsThenSetRingtone. If the
     * permission is now granted and both pending values are still set, the flow moves on to the
     * storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStorageThenSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Used when the app cannot yet modify system settings: records the pending ringtone request,
     * asks for confirmation, and on OK opens the system write-settings screen for this package;
     * the answer arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsThenSetRingtone(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI limits the settings screen to this
                                // application's own entry.
                                intent.setData(Uri.parse("package:quran.tilawatequran.AlZainMohammadAhmad"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the which argument; back or
     * outside-touch dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play. It is
     * used once, by refreshAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service's playlist is chosen as follows: an empty or missing one is replaced
     * by this screen's playlist; one with the same id replaces this screen's copy so both share
     * one instance and one current index; one with another id is left alone. A cache sync and any
     * pending auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the result can be null, which the
            // playlist branch below checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);

                    // The adapter is pointed at the service's instance as well, so the rows show
                    // the same current track as the player.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The sync runs here because it marks the current track from the player's state,
                // which needs audioService to be set.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track wins over the generic pending flag, and both are cleared so
                // the same auto-play cannot run twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The options menu is rebuilt so goto_current_track can become visible once the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, so
            // other code still checks it for null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Loads and merges audio_cache.dat, then selects Podcast32899_cache.dat; onStart
            // repeats this same pair when the service is already bound.
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectCache("Podcast32899_cache.dat");
            // Re-enables auto-start on the player only when it is playing this screen's playlist,
            // matched by id.
            if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }

            // The adapter receives the cache service so each row can show its download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }
            // A new sync is started on every connect, since the cache files were just loaded.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The adapter loses its cache reference too, so rows stop reading cache state from a
            // service that is gone.
            cacheManager = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    /**
     * Stores the text first so it can be saved even when the title view is not in the layout.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private TextView currentTimeView;
    private boolean blinkOn = false;

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink; with no time view found yet, nothing happens and blinkOn keeps its value.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and the current-time text, then schedules
     * itself again after 1000 ms only while the player is playing, so the updates stop on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Supplies the shuffle mode for built and loaded playlists. The local starts as SEQUENTIAL,
     * and the playlist and service fallbacks below are consulted only when that starting value is
     * null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.shuffleMode;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Clears infoTask and pendingTrackInfoItem first, so a later restart will not run the loading
     * step again, then posts to the main-thread handler to swap the progress dialog for the info
     * dialog.
     */
    private void showTrackInfoAsync(final AudioItem audioItem, final TrackInfoData eventData) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // TrackInfoData.empty() is compared by reference, so only that exact object
                    // counts as "no stream data".
                    if (eventData != null && eventData != TrackInfoData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the item
                        // title, a blank line, then the song title; otherwise it is just the item
                        // title.
                        trackInfoTitle = eventData.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + eventData.getSongTitle() :
                                audioItem.title;
                        // Builds the stream-status text one line at a time: online or offline,
                        // current and unique listeners, peak, maximum and bitrate, each from a
                        // string resource.
                        shoutcast = getString(eventData.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                eventData.currentListeners, eventData.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                eventData.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                eventData.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                eventData.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top of its description; only a restored dialog
                    // uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String htmlURI) {
        return htmlURI != null && !htmlURI.equals(lastBadHtml);
    }

    /**
     * Marks the track as current in the playlist, takes the item from the adapter, hands the
     * playlist to the player, and sends a PLAY intent for that index. Without an adapter item or a
     * bound service, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", position);
            // A progress value of 0 or more remembered by the cache becomes a SEEK_TO extra, so
            // playback resumes where it stopped; for example a stored 30000 is sent as SEEK_TO
            // 30000, while a negative value sends no seek.
            if (cacheService != null) {
                int seekPos = cacheService.getProgress(audioItem.uri);
                if (seekPos >= 0) {
                    playIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_TO", seekPos);
                }
            }
            // startService keeps the player running apart from this activity's binding; the bind
            // below happens only when no connection exists yet.
            startService(playIntent);
            titleView = null;
            if (!audioBound) {
                audioStarting = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs its checks in this order: storage mounted, playlist present, valid index, not a live
     * stream, and for the phone-ringtone kind a telephony-capable device. Only when all pass is
     * SetRingtoneService started with the item, playlist folder and ringtone type; each failed
     * check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone kinds used in this class to readable names for the toasts; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the episode screen for the tapped row; negative positions, such as RecyclerView's -1
     * for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast32899_Episode.class);
        // With CLEAR_TOP, an episode screen already in the task is reused and any activities above
        // it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist is published through the manager's static setter before launching the
        // episode screen.
        Podcast32899_PlaylistManager.setPlaylist(playlist);

        // The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher rather
        // than started directly.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Asks the playlist manager to LOAD this screen's JSON file, passing maxAge in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.action.LOAD",
                null, this, Podcast32899_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Podcast32899_playlist.json");
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With the refresh item present the spinner shows at once and no later request is kept;
     * otherwise progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }
        progressWhenReady = showProgress;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes this screen's playlist through the manager's static setter before sending SAVE,
     * because the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.action.SAVE",
                null, this, Podcast32899_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Podcast32899_playlist.json");
        Podcast32899_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with this screen's id, modes and detail-activity class,
     * publishes it, then asks the manager to EXPAND it from the track resource arrays and save the
     * result. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast32899_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate's builder, so hasSameId matches expanded, loaded and
        // locally built playlists against each other.
        builder.id = "Podcast32899/podcast_playlist_5";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "quran.tilawatequran.AlZainMohammadAhmad.Podcast32899_Episode";
        Playlist expandedPlaylist = builder.build();

        Podcast32899_PlaylistManager.setPlaylist(expandedPlaylist);

        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32899_track_files);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32899_track_titles);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32899_track_descriptions);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32899_track_types);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Podcast32899_playlist.json");
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache service,
     * then restores the scroll row. Auto-play starts only when the player is stopped, or paused on
     * another playlist, so running playback is not cut off.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, cacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is used up even when playback was not started, so it cannot
                // fire later by surprise.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns before the flag reset, which only matters on the paths that tried to
                // auto-play.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is the same playlist.
    private void syncPlaylistOnLoad(Playlist newPlaylist) {
        // If the player has no playlist, the new one is handed over directly without any index
        // matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the player already holds this screen's own instance, the index matching is
                // skipped because that instance already has the right current index.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A player busy with a playlist of another id keeps it; nothing is handed
                    // over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only when it still points at the item it
                    // is playing. Otherwise that item is looked up in the new list, first as an
                    // item, then by uri; for example, an item at index 3 in the old list that
                    // moved to index 5 gives a current index of 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new playlist shows the same playing, paused or
                // stopped state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position;
     * onContextItemSelected reads both back. Remote items with no local file get download, cancel,
     * stream and transport entries; other items get play, transport and delete entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null) {
                boolean showSavedControls = false;
                if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.isLocalFile() && !cacheService.hasFile(audioItem.uri)) {
                    // Download entries appear only while the static cacheDownloadsEnabled flag is
                    // true.
                    if (cacheDownloadsEnabled) {
                        if (isSaveItemPossible(audioItem.uri)) {
                            // While the item is STREAMING, "download and play" is left out but
                            // plain download is still offered.
                            if (cacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(SAVE_AND_PLAY_ITEM, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(SAVE_ITEM, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (isCancelItemPossible(audioItem.uri)) {
                        menu.add(CANCEL_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (isDirectPlayPossible(audioItem.uri)) {
                        menu.add(STREAM_ITEM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply only to the row that is current in the playlist
                    // the player is playing.
                    showSavedControls = (audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (showSavedControls && audioService.isPlaying()) {
                        menu.add(PAUSE_SAVED_ITEM, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (showSavedControls && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_SAVED_ITEM, position, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered only once playback has moved past position 0.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_ITEM, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    showSavedControls = (audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // This branch reads the state copied onto the playlist rather than asking the
                    // player.
                    AudioService.PlaybackState state = playlist.playerState;
                    if (!showSavedControls || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_ITEM, position, 0, R.string.audio_context_menu_play);
                    }
                    if (showSavedControls) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_SAVED_ITEM, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_SAVED_ITEM, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_ITEM, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the item.
                    if (audioItem != null &&
                            cacheService.hasFile(audioItem.uri)) {
                        menu.add(DELETE_ITEM, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showShareMenu) {
                menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Streaming is offered unless the item is already streaming, downloading, downloaded or
     * playing; a null state passes every test and returns true. Without a cache service the answer
     * is false.
     */
    private boolean isDirectPlayPossible(String audioUri) {
        if (cacheService != null) {
            CacheItem.CacheState audioState = cacheService.getState(audioUri);
            return (audioState != CacheItem.CacheState.STREAMING &&
                    audioState != CacheItem.CacheState.DOWNLOADING &&
                    audioState != CacheItem.CacheState.DOWNLOADED &&
                    audioState != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    /**
     * Cancel applies only to an item whose state is DOWNLOADING.
     */
    private boolean isCancelItemPossible(String audioUri) {
        if (cacheService != null) {
            CacheItem.CacheState audioState = cacheService.getState(audioUri);
            return audioState == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * Saving is offered unless the item is queued, downloading, downloaded or playing.
     */
    private boolean isSaveItemPossible(String audioUri) {
        if (cacheService != null) {
            CacheItem.CacheState audioState = cacheService.getState(audioUri);
            return (audioState != CacheItem.CacheState.QUEUED &&
                    audioState != CacheItem.CacheState.DOWNLOADING &&
                    audioState != CacheItem.CacheState.DOWNLOADED &&
                    audioState != CacheItem.CacheState.PLAYING);
        }
        return false;
    }

    /**
     * The item id holds the row position, and -1 marks an entry that is not from the row menu,
     * which goes to the base class. Handled groups return true even when their show flag turns the
     * action off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        boolean doAction = false;
        switch (item.getGroupId()) {
            // Uses describeItem for the text and falls back to the app's name when that is empty.
            case SHARE_ITEM:
                if (showShareMenu) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNames.getName(this, screenIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 1, 2 and 3 pick the ringtone kind; write-settings permission is checked first
            // and storage permission second, and each step passes the same group number along as
            // its request code.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, trackIndex);
                    }
                }
                break;
            // Deletes through the bound service when available, otherwise through a DELETE intent,
            // so deletion works even before the cache service connects.
            case DELETE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Only remote, non-live items can be downloaded. A play PendingIntent with a fresh
            // request code is passed along with autoplay set, so playback can start when the
            // download ends.
            case SAVE_AND_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = pendingPlayIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case SAVE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // When the cache service is not bound, the download is requested by intent
                        // with AUTOPLAY false; otherwise download is called directly with false.
                        if (cacheService == null) {
                            intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CANCEL_ITEM:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack; the cache state then decides whether the
            // player streams or plays a local file.
            case STREAM_ITEM:
            case PLAY_ITEM:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_SAVED_ITEM:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the player is using; a stale menu on another row does nothing.
                    boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_SAVED_ITEM:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case REWIND_ITEM:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    // For the playing track the player seeks to 0 and the stored progress is
                    // cleared; for any other row only the stored progress is cleared, so its next
                    // play starts from the beginning.
                    if (playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        doAction = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        doAction = true;
                    }
                    // The list is redrawn only when a position was actually reset.
                    if (doAction) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 6 records the item and shows the progress dialog; onPrepareDialog for that
            // dialog then starts the matching loader task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a new audio_track_info view each
     * time it is created; both its OK button and its cancel clear showingTrackInfo so a restart
     * will not reopen it.
     */
    private Dialog createDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and drops the pending
                // item, so the info dialog does not appear later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The loader in flight (live stream, asset or stream task); set in onPrepareDialog, cleared in
     * showTrackInfoAsync, and cancelled on dialog cancel or in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * The item whose info is being fetched; saved as a Parcelable so a recreated activity can
     * resume fetching it.
     */
    AudioItem pendingTrackInfoItem;

    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each of the five sections is
     * made visible only when its text is non-empty and set to GONE otherwise; for the progress
     * dialog, it starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before the content is measured would clamp the saved
                            // offset to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are fetched only when their uri differs from lastBadHtml; otherwise
                // the dialog is shown at once with empty stream data.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoLoaderCallback callback = new TrackInfoLoaderCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfoData data) {
                                showTrackInfoAsync(audioItem, data);
                            }
                        };
                        TrackInfoLoaderTask loaderTask = new TrackInfoLoaderTask(callback);
                        infoTask = loaderTask;
                        loaderTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoAsync(audioItem, TrackInfoData.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoLoaderCallback callback = new TrackInfoLoaderCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfoData data) {
                        showTrackInfoAsync(audioItem, data);
                    }
                };
                // Assets are opened through the asset manager as a file descriptor; the playlist
                // folder, when set, is prefixed, so folder "audio" and uri "a.mp3" open
                // "audio/a.mp3".
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any remaining item is read from its uri by TrackInfoStreamTask.
                TrackInfoStreamTask streamTask = new TrackInfoStreamTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as after a restart that lost it, the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The trackInfo fields hold the text of the info dialog between showTrackInfoAsync or a
     * restore and onPrepareDialog, and are all written to the saved-instance bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile makes a write from any thread visible to the main-thread reader in isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Restores dialog and menu state from the bundle, then gets the playlist. If the manager has
     * not loaded one, an expandable playlist is requested from the JSON file and a fixed one is
     * built from resource arrays and shown at once; if one is already loaded, only the flags and
     * the spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Kept until the playlist and the player are both ready; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32899_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, which lets RecyclerView skip full relayouts on item
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoShowing = false;
        if (screenIndex == -1) {
            screenIndex = AppNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing info, which changes the load age passed
            // below.
            if (pendingTrackInfoItem != null)
                trackInfoShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_EXTRA);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_EXTRA);
        }

        if (!Podcast32899_PlaylistManager.isLoaded(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32899_track_types, R.array.Podcast32899_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, the same age onRestart uses.
                long maxAge = (showingTrackInfo || trackInfoShowing) ? 0 : DateUtils.DAY_IN_MILLIS;
                refreshPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast32899/podcast_playlist_5";
                builder = builder.addTracks(this,
                        R.array.Podcast32899_track_files,
                        R.array.Podcast32899_track_titles,
                        R.array.Podcast32899_track_descriptions,
                        R.array.Podcast32899_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "quran.tilawatequran.AlZainMohammadAhmad.Podcast32899_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored instance keeps the values
            // read from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32899_track_types, R.array.Podcast32899_track_files);
                needRefresh = playlistExpandable;
            }
            // A manager still expanding from an earlier instance keeps its spinner visible on the
            // new one.
            if (Podcast32899_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Compares playlists by id, not by instance, so a reloaded copy of the same playlist still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, not in onStop, keeps the row position even when the activity is destroyed
        // right after pausing.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's own preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; when none is fully visible,
            // RecyclerView.NO_POSITION is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // row under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the ones read in onCreate. The dialog scroll offset is
     * taken from the live view only while the info dialog is showing; otherwise the stored
     * trackInfoScrollY is left as it is.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_EXTRA, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_EXTRA, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_EXTRA, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the play mode, binds to the audio service without starting it, starts and binds the
     * cache service, and registers the four local receivers. The starting flags keep a second
     * onStart from binding twice before the first connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioStarting) {
            audioStarting = true;
            Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent cacheIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it alive after onStop unbinds, so
            // downloads can go on in the background.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // When the connection already exists, the cache files are loaded and selected again,
            // as cacheConnection does on its first connect.
            if (cacheBound && cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectCache("Podcast32899_cache.dat");
            }
        }

        // Each receiver listens only through LocalBroadcastManager, so it gets broadcasts sent
        // inside this app alone.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED");
            audioFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist not yet saved, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops view references; the spinner is hidden so a later menu
     * starts without it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast32899_PlaylistManager.isSaved(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioStarting, not audioBound, decides the unbind, because a bind may have been issued
        // without the connection arriving yet.
        if (audioStarting) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // The cache is saved while cacheService still holds the bound service; the field is nulled
        // only after unbinding.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A list left EXPANDED is expanded again. A SAVED one is reloaded if older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable playlists reload the ad and check the manager status; a fixed
            // playlist does nothing on restart.
            AdLoader.reload();
            PlaylistStatus status = Podcast32899_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * goto_current_track is visible only when the player uses this playlist and a current index is
     * set; supportInvalidateOptionsMenu calls elsewhere re-run this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrack != -1) {
                    enable = true;
                }
            }
            menuItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles repeat modes, jump to current track, share, refresh, stop and preferences. Shuffle
     * items and unknown ids leave retValue false, so they reach the base class through the final
     * expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Menu choices pass a null message, so unlike the repeat indicator they show
                    // no toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retValue = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retValue = false;
                }
                break;
            case R.id.shuffle_mode_off:
                retValue = false;
                break;
            case R.id.shuffle_mode_on:
                retValue = false;
                break;
            case R.id.goto_current_track:
                boolean foundCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrackIndex != -1) {
                        // Opens the episode screen on the playing track, publishing the playlist
                        // first as onItemClick does.
                        intent = new Intent(this, Podcast32899_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast32899_PlaylistManager.setPlaylist(playlist);

                        startActivity(intent);
                        foundCurrent = true;
                    }
                }
                if (!foundCurrent) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                // Prefers the player's now-playing text plus the current item's uri, skipping the
                // no_track placeholder; without a track, the playlist's current item is described
                // instead, and the app name is the last fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, screenIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The row is saved before expanding so refreshAdapter can return to it when the
                // new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                retValue = false;
                break;
        }
        return retValue || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the share item as an always-visible action with an icon when showShareAction is true
     * and removes it otherwise. The refresh item is kept only when needRefresh is true, and a
     * spinner request stored earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running loader so its callback cannot post a dialog to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Play hands this playlist to the player and starts at its current index, or 0 without a
     * playlist. Prev and next go to the player when it is on this playlist; otherwise they move
     * only the list's own current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each step; with no playlist it starts from OFF.
                Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("quran.tilawatequran.AlZainMohammadAhmad.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            // One Toast is created and reused, so quick taps replace the shown text instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The context-menu group ids must stay distinct from each other and from 1, 2, 3 and 6,
     * because onContextItemSelected chooses the action by group id alone.
     */
    protected static final int SHARE_ITEM = 4;

    private static final int STREAM_ITEM = 14;
    private static final int PLAY_ITEM = 15;
    private static final int PAUSE_SAVED_ITEM = 16;
    private static final int STOP_SAVED_ITEM = 17;
    private static final int REWIND_ITEM = 18;

    /**
     * Ids passed to showDialog and removeDialog and handled in createDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on
     * restore.
     */
    private static final String NEED_REFRESH_EXTRA = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
    private static final String START_PROGRESS_EXTRA = "StartProgressWhenActionReady";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final int SAVE_AND_PLAY_ITEM = 11;
    private static final int SAVE_ITEM = 12;
    private static final int CANCEL_ITEM = 13;
    private static final int DELETE_ITEM = 19;

    /**
     * Static, so its value is shared by all instances of this activity; it alone decides whether
     * download entries are added to the row menu.
     */
    private static boolean cacheDownloadsEnabled;
    /**
     * The most recently started sync; onStop cancels it and each new start replaces the reference.
     */
    private Podcast32899.CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        public CacheSyncTask() {}

        /**
         * With a player available, each track's file is checked, QUEUED downloads are restarted,
         * stale PLAYING or STREAMING marks are set to STOPPED, and the current track takes the
         * player's state. Without a player only the file checks run. The result says whether any
         * cache state changed.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Read once, as onStop clears the field on the main thread while this loop runs.
            final AudioCacheService cacheService = Podcast32899.this.cacheService;
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // Storage availability is read once before the loop and reused for every file
                // check.
                boolean storageAvailable = StorageChecker.isStorageAvailable();
                boolean queuingEnabled = StorageChecker.isStorageAvailable();
                if (audioService != null) {
                    AudioItem currentAudioItem;
                    boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                    if (playlistIsPlaying) {
                        currentAudioItem = audioService.getCurrentItem();
                    } else {
                        // When the player is on another playlist, an empty item stands in for the
                        // current one, so the playing-track handling below is skipped because
                        // playlistIsPlaying is false.
                        currentAudioItem = AudioItem.empty();
                    }
                    int numTracks = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            String audioUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.equals(currentAudioItem);
                            if (cacheService.isCached(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                // A saved item whose file is missing, or which cannot be checked
                                // while storage is unavailable, is marked as having no file.
                                if (cacheItem.saved) {
                                    boolean pinnedFileExists = false;
                                    if (storageAvailable && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        pinnedFileExists = true;
                                    }
                                    if (!pinnedFileExists) {
                                        cacheService.setHasFile(audioUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pinnedFileExists = false;
                                    if (storageAvailable && cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        pinnedFileExists = true;
                                    }
                                    if (pinnedFileExists) {
                                        cacheService.setHasFile(audioUri, true);
                                    } else {
                                        cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState audioState = cacheItem.state;
                                // QUEUED items are handed to the cache service again, but only
                                // remote, non-live ones.
                                if (queuingEnabled && audioState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        boolean isLive = audioItem.trackType.isLiveStream();
                                        if (!isLive) {
                                            cacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else if ((audioState == CacheItem.CacheState.PLAYING) ||
                                        (audioState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // actually playing is reset to STOPPED.
                                    if (!playlistIsPlaying || !isCurrentTrack) {
                                        cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            if (playlistIsPlaying && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                // The playing track becomes STREAMING or PLAYING depending on the
                                // player's source, or PAUSED; a stopped player leaves the cache
                                // state as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setState(audioUri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player no play states are touched; only saved and downloaded items
                    // are checked against storage.
                    int numTracks = playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (cacheService.isCached(audioUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(audioUri);
                                if (cacheItem.saved) {

                                    boolean pinnedFileExists = false;
                                    if (storageAvailable && cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        pinnedFileExists = true;
                                    }
                                    if (pinnedFileExists) {
                                        // A saved item whose file is present needs no change and
                                        // does not count toward dataChanged.
                                        continue;
                                    }
                                    cacheService.setHasFile(audioUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean pinnedFileExists = false;
                                    if (storageAvailable && cacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        pinnedFileExists = true;
                                    }
                                    if (pinnedFileExists) {
                                        cacheService.setHasFile(audioUri, true);
                                    } else {
                                        cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * Redraws the list only when the task was not cancelled, reported a change, and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changedFlag) {
            super.onPostExecute(changedFlag);
            if (!(isCancelled() || changedFlag == null || !changedFlag.booleanValue() || recyclerView == null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Ignores every broadcast unless the player is on this screen's playlist. State changes redraw
     * the rows, position changes move the seek bar and time text, and errors become the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isPlayingThisPlaylist();
            if (!isPlayingPlaylist)
                return;
            if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras read as 0, which resets the seek bar to the start.
                    int position = intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Status changes redraw the list. A delete toast appears only when the deleted uri belongs to
     * this playlist. A LOADED broadcast for either cache file starts a new sync and redraws, and
     * errors with a message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(audioUri);
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && playlist != null && playlist.indexOfUri(audioUri) != -1) {
                    Toast.makeText(Podcast32899.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen uses trigger a sync; loads of other
                    // screens' caches are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast32899_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32899.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Turns playlist-manager answers into screen updates: loaded and expanded playlists replace
     * the current one and are synced with the player, a failed load starts an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = true;
                // Computed before the playlist is replaced. It is false when there is no player or
                // the player holds a playlist of another id, and true when the player has no
                // playlist at all.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().hasSameId(playlist))) {
                    isPlaying = false;
                }
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast32899_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Every loaded playlist starts with repeat off and the order from
                    // getPlaybackOrder, whatever the file held.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistOnLoad(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again at once; the expanded branch below skips
                    // this because the expand request already asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().hasSameId(playlist))) {
                    isPlaying = false;
                }
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast32899_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylistOnLoad(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no new playlist was published, so it cannot stay
                // up after a finished expansion.
                hideRefreshSpinner();
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of the enum's constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}

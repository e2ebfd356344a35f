/*
 * Drives a screen that lists audio tracks above a player bar, plays them through a bound
 * AudioService and stores remote files through AudioCacheService. The playlist comes straight from
 * the track resource arrays, or, when those arrays are expandable, from
 * Audio340858_PlaylistManager; this activity sends that manager LOAD, EXPAND and SAVE intents, and
 * the manager answers through local broadcasts handled by PlaylistManagerReceiver. Each playlist
 * that arrives takes the stored shuffle and repeat modes and is pushed into the service by
 * syncServicePlaylist. After that, the service's broadcasts keep the seek bar, times and title
 * current, but only while the service plays a list with the same id. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them; the
 * permission, context menu and track info steps pass their state between callbacks through shared
 * pending fields.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;


/**
 * Taps on list rows arrive through onItemClick and long presses through onCreateItemContextMenu,
 * because refreshList passes this activity to the PlaylistAdapter constructor as both of those
 * listeners. Button clicks on the player bar come in through onClick after onCreate registers this
 * object on each control it finds.
 */
public class Audio340858 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuCreator, AudioEvents.PlaylistChangeListener, AudioEvents.CacheChangeListener {

    /**
     * Ids for the managed dialogs opened with showDialog. DIALOG_GETTING_TRACK_INFO is a progress
     * dialog whose onPrepareDialog starts the metadata fetch. When the fetch ends, removeDialog
     * dismisses it and DIALOG_SHOW_TRACK_INFO is shown with the fetched fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultIndex. The share actions pass it to
     * AppNames.getName to build the fallback text when a track gives no description.
     */
    int screenIndex = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found. It
     * is saved in the instance state and compared with the no_track string to decide whether a
     * refresh or a late now-playing broadcast may replace the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves it in
     * place, so the null checks throughout the class are the only guard against using it before a
     * connection.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set as soon as a bind starts, so onStart and playTrackAt do not bind twice, and onStop uses
     * it to decide whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Filled by cacheServiceConnection. While it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService, and cancel and reset-progress requests do
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own instance when
     * both carry the same id (see onServiceConnected), and after that a change to the current
     * index through either reference is seen by both.
     */
    private Playlist playlist;
    private CacheManager cacheManager;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Flipped on each blinker tick so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Metadata callbacks use it to post dialog
     * changes back to that thread, since those callbacks may run elsewhere.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Cached text colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both values are replaced by applyToolbarColors. activeColor tints the live controls, and
     * inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last swatch color from onToolbarSwatchReady; it paints the player bar background.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused so that quick shuffle or repeat toggles replace the visible message
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;

    // Track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields back the info dialog. They live on the activity so onSaveInstanceState
     * can store them and onPrepareDialog can fill a recreated dialog from them after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared as soon as a result comes back.
     */
    TrackInfoTask metadataTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Playlist UI
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable is true when Playlist.isExpandable reports the track arrays need
     * expanding; it decides whether the saved-playlist path and the onRestart and onStop logic
     * run. needRefreshAction keeps the refresh item in the menu, and startProgressWhenReady
     * records a refresh animation asked for before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * These switches gate the sound, share and context menu entries; they are checked both when
     * the menu is built and again when an item is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * True while the info dialog is meant to be on screen. It is saved across recreation, and it
     * is cleared by that dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata load returned nothing; isNewBadHtml compares
     * against it. It is written from a runnable posted to the handler and saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Auto-play
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. The first of
     * onServiceConnected and refreshList that finds both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in each onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * can start the fetch again, and cleared once a result or an error arrives.
     */
    AudioItem pendingAudioItem;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm, and -1 means no request.
     * Together with pendingTrackIndex they carry a sound request through the settings screen, the
     * permission dialog and the runtime permission callback, and each of those paths resets both
     * to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The blinker runs this on each tick. A null view skips the tick without flipping
            // blinkVisible, and stopBlinking makes the view visible again when the blinking ends.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handler to receive messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's answers to LOAD and EXPAND. Both success cases install the
         * returned list, re-apply the stored modes and hand the list to the service; a failed load
         * turns into an expand.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service holds no list or a list
                // with the old playlist's id, which means this screen's list should replace the
                // service's.
                boolean playingLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the assignment, because getShuffleMode and
                // getRepeatMode can fall back to the playlist's own modes. The loaded list is then
                // forced to use the current values rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio340858_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update the playlist's repeat mode to the desired value
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must follow the field assignment, because syncServicePlaylist compares the
                    // service's list against the playlist field as well as against its argument.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Stores the loaded list back under the manager's loaded playlist and starts a
                    // SAVE. The expand branch below skips this because the EXPAND intent already
                    // asks for a save after expanding.
                    savePlaylist();
                    if (playingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Also refresh the player controls to update the title since
                    // it might have changed when the playlist was loaded
                    refreshPlayerControls();

                    // Resume the audio blinker
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh animation, which the EXPANDED or
                // ERROR_EXPANDING answer stops.
                expandPlaylist();
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio340858_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Update the playlist's repeat mode to the desired value
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops even when no loaded playlist is available, so the refresh
                // indicator does not keep running after the manager finishes.
                stopRefreshAnimation();
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant, and only ERROR_EXPANDING has any
                // effect here.
                final String response = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.STATUS");
                if (response != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" from the mode preferences, defaulting to OFF when the key is absent. So
     * null comes back only when the preferences object is null, and only in that case does
     * getRepeatMode fall back to the playlist or the service. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = Audio340858.this.getModePreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Applies the mode to the service, then to the playlist, then to the indicator, and stores it.
     * The stored value is what later getRepeatMode calls return, so without the write the menu and
     * the indicator would go back to the old mode on their next read.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        // Update the service's repeat mode if it's running
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist's repeat mode if it's loaded
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode in the preferences
        SharedPreferences prefs = Audio340858.this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the new mode is stored
                // before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL when the key is absent; as with the repeat
     * mode, null comes back only when the preferences object is missing.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = Audio340858.this.getModePreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffles each when turning
     * shuffle on, updates the indicator and stores the mode. Switching back to SEQUENTIAL only
     * changes the flag and does not call any reordering method.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        // Update the playlist's shuffle mode if it's loaded
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the service's shuffle mode if it has a playlist
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // The service may hold a different list object than the screen, so its mode is updated
        // separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This avoids shuffling one object twice. For example, after onServiceConnected
                // adopts the service's list, playlist and servicePlaylist are the same instance,
                // so the only shuffle is the one above; with no local playlist, the service's list
                // is shuffled here.
                if (playlist == null ? true : !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode in the preferences
        SharedPreferences prefs = Audio340858.this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced, which
            // lets a new message cut off the previous one.
            if (toast == null) {
                toast = Toast.makeText(Audio340858.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /* Asks the user to allow writing system settings. The positive button directs the user to the
     * appropriate screen to enable it. */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        // The pending values are stored first because the answer arrives much later: the positive
        // button opens the system write-settings screen for this package with request code 50, and
        // onActivityResult picks up the pending values from there. Declining or cancelling clears
        // them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                                // per-app toggle; 50 is the code that onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quran.tilawatequran.AlZainMohammadAhmad"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than the positive one, including the negative
                                // button that shares this listener, drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and its which argument tells them apart; back or
        // outside taps go to the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.
                Builder(Audio340858.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionListener)
                .setNegativeButton(android.R.string.cancel, permissionListener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* Checks whether storage access is permitted. If permission is not granted, requests it, first
     * displaying an explanation to the user when one is needed. For the explanation's positive
     * button, prompts the user to provide permission. */
    private void requestSoundPermission(int requestCode, final int trackIndex) {
        // If storage permission is held, the sound is set at once. If not, either a rationale
        // dialog runs first, and its OK button requests the permission using the pending code, or
        // the permission is requested directly. Both requests come back through
        // onRequestPermissionsResult with code 1, 2 or 3.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The check is on WRITE_EXTERNAL_STORAGE because setAsSound hands the track to a service
        // that writes it to external storage.
        if (ContextCompat.checkSelfPermission(Audio340858.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio340858.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the parameter; they
                                        // are equal because the parameter was stored just above
                                        // and only a cancel clears it.
                                        ActivityCompat.requestPermissions(Audio340858.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio340858.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Switches on the value stored at the top of this method. The three codes map to the
            // RingtoneManager types in the same order that onRequestPermissionsResult uses.
            switch (pendingRequestCode) {
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // Only the immediate path clears the pending values here. The dialog and runtime
            // request paths leave them set for their callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * This is true only for a non-null path that differs from lastBadHtml. lastBadHtml is saved and
     * restored under "LastBad7Html".
     */
    private boolean isNewBadHtml(String uri) {
        // Used only when a live stream's info is requested. For example, once a load for stream U
        // returned no data, lastBadHtml is U, so a second request for U shows the title alone
        // instead of starting the loader again; a null uri always counts as not new.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called from the live-stream loader's callback. The task fields are cleared at once, and
     * every view and dialog change is posted to the handler, so the UI work runs on the thread
     * that owns the dialogs.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfoData info) {
        // Cleared before the post, so an onSaveInstanceState that runs in between does not store
        // an item whose fetch has already finished.
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compares by reference with TrackInfoData.empty(), matching what
                    // onPrepareDialog passes when it skips loading, and also accepts null from a
                    // failed load.
                    if (info == null || info == TrackInfoData.empty()) {
                        // Show only the stream's title because no other data has been loaded
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    } else {
                        // Uses the platform line separator so that each part of the stream status
                        // starts on its own line in the dialog.
                        String newline = System.getProperty("line.separator");
                        // Show the info that was loaded from the stream's server
                        if (info.getSongTitle().length() > 0) {
                            // With an item titled "Station" and a server song title "Evening", the
                            // dialog title becomes "Station", a blank line, then "Evening"; an
                            // empty song title leaves just "Station".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // from the string resources with the loaded numbers. Album, artist and
                        // year stay empty, so onPrepareDialog hides those sections.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoDescription = item.description;
                    }

                    // Resets the scroll so a new dialog opens at the top; onPrepareDialog posts a
                    // scrollTo with this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // A page that gave nothing is not asked for again.
                    if (info == null || info == TrackInfoData.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Updates the display of the shuffle mode on the list view indicator.
     *
     * @param mode the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Looks the view up each time, so a missing indicator does nothing. The SHUFFLE branch
        // only changes the tint and keeps whatever drawable was set before, and any mode without
        // its own case is drawn as sequential.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The active tint alone marks shuffle as on; the icon is the same as for the off
                // state.
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the display of the repeat mode.
     *
     * @param mode the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Repeat is shown by both icon and tint. OFF and ALL_TRACKS use the plain repeat icon with
        // the inactive or active tint, and ONE_TRACK swaps in the repeat-one icon.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the theme-color filter set on the line before,
                    // so the indicator ends up in activeColor, the same as ONE_TRACK.
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service's list has this
        // screen's id; otherwise the play button shows. So exactly one of the two is visible
        // whenever both views exist.
        final boolean isPlayerActive = (isPlaying && isPlayingCurrentPlaylist());

        // The buttons are looked up lazily because this can run from broadcasts before or after
        // onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayerActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up on every call because onStop sets the field to null. While the
        // service plays this list, the bar is enabled, sized to the track duration and given the
        // current position; otherwise the whole player bar is reset to its empty state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status has been
                    // set, or the status reads no_track. This keeps a title set by a now-playing
                    // broadcast; playTrackAt clears trackTitleView to force the replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getCurrentPosition();
                    // -1 means the service does not know the position, which is shown as 0:00. A
                    // duration of -1 is handled the same way below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.formatTime(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // Starts the once-a-second progressUpdater, which reposts itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service plays this list; the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar v) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Runs when there is no service or it plays another list: the bar is disabled and
                // shows 0:00, the title reads no_track and any pause blinking ends.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Force a refresh of the adapter so the playing icon is switched to the stopped icon
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is assigned in onCreate, which runs before the first refresh from
                // onStart.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs once a second and reposts itself only while the service reports playing. It also stops
     * once onStop has set seekBar to null, so the loop does not outlast the visible screen.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        // SeekBar clamps -1 to its minimum of 0, so an unknown position shows the
                        // bar empty with 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void applyToolbarColors(int color) {
        // -1 means no color was supplied, so activeColor is read from the style behind the theme's
        // toolbar_theme attribute. If that attribute does not resolve, activeColor keeps its
        // previous value, 0xDFFFFFFF on the first call.
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int styleId = ThemeUtils.resolveThemeStyle(this, resId);
                activeColor = ThemeUtils.getStyleColor(styleId);
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced by a blend of the toolbar
        // style and activeColor when the theme attribute resolves.
        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int styleId = ThemeUtils.resolveThemeStyle(this, resId);
            inactiveColor = ThemeUtils.blendColor(styleId, activeColor);
        }

        // Each control is tinted only if it exists in the inflated layout. The shuffle and repeat
        // indicators get inactiveColor here, and the next updateShuffleIndicator or
        // updateRepeatIndicator call switches them to activeColor when their mode is on.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to their display names. Any other value throws
        // IllegalArgumentException, and setAsSound passes only those three types.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    private void setAsSound(int position, int soundType) {
        // Checks run in this order: external storage is mounted, a playlist exists, the index is
        // valid, the track is not a live stream, and, for ringtones only, the device has phone
        // hardware. Each failure shows its own long toast and nothing starts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file that could become a sound, so it is refused for
                    // all three types.
                    if (item.trackType.isLiveStream()) {
                        // Can't set live stream as sound
                        Toast.makeText(Audio340858.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // For example, on a device with no phone radio a ringtone request stops
                        // here, while notification and alarm requests for the same track go on.
                        if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio340858.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, the playlist's asset folder and the sound type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts that onStart subscribes to.
                        Intent intent = new Intent(Audio340858.this, SetRingtoneService.class);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    // Error getting selected item
                    Toast.makeText(Audio340858.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Error no playlist
                Toast.makeText(Audio340858.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set ringtone
            Toast.makeText(Audio340858.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getModePreferences() {
        // This private preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // the activity-specific getPreferences file where the list position is kept.
        return getSharedPreferences(
                "quran.tilawatequran.AlZainMohammadAhmad.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String buildEventName() {
        // Returns the constant "audio_event" built from a lowercased literal.
        return (("Audio".toLowerCase() + "_event"));
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect: the player bar is refreshed, any blinking is resumed, the service's list and
        // the screen's list are reconciled, any pending auto-play runs, and the indicators are
        // redrawn from the stored modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder exposes the service through serviceRef; the null checks below allow
            // for a missing service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled. That works because
            // isPlayingCurrentPlaylist compares ids, not instances.
            refreshPlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == (AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no list, or an empty one, takes ours without starting
                    // playback. If the service already holds a list that hasSameId ours, the
                    // service's instance is adopted below. Any other list the service holds is
                    // left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // Adopting the service's instance makes the screen and the player share one
                    // object. Row highlights then follow the player's current index, and the
                    // adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    // Make sure the playlist is the one used by the service since it's the one that's playing
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If requested, auto-play a track
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redrawn after the connection because the service's list may now carry different
            // modes, while the indicators follow the stored preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // onStart will not rebind while bindRequested is still set.
            serviceBound = false;
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. Only when the preferences object is null does the value come
        // from the playlist, then from the service, then SEQUENTIAL. getRepeatMode below uses the
        // same order, ending in OFF.
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file "audio_cache.dat" is merged in first, and then this screen's
            // own cache file is selected. The order matters if the merge is expected to bring in
            // entries before selection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectCache("Audio340858_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the flag and cacheManager; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheManager = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio340858_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void expandPlaylist() {
        // Builds an empty playlist with this screen's folder, id and current modes, and installs
        // it as the manager's loaded playlist before the EXPAND intent starts. The manager fills
        // it from the four resource arrays, saves it to Audio340858_playlist.json and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio340858_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio340858.this);
        builder.folder = "Audio340858/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id. hasSameId checks throughout this file depend on it,
        // so a saved, expanded or service-held copy is recognised as this screen's list only while
        // the id stays the same.
        builder.id = Audio340858.this.getClass().getName();
        Audio340858_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340858_track_files);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340858_track_titles);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340858_track_descriptions);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340858_track_types);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Audio340858_playlist.json");
        // The manager is asked to save the list after expanding it, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The list itself travels through the manager's static loaded-playlist slot, and the
        // intent carries only the file name. So setLoadedPlaylist must run before the service
        // starts.
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.action.SAVE",
                null, Audio340858.this, Audio340858_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Audio340858_playlist.json");
        Audio340858_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(Audio340858.this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // permission is now granted and a request is still pending, it continues to the
        // storage-permission step; otherwise the pending request is dropped. super still receives
        // every result, including this one.
        switch (requestCode) {
        case 50:
            {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        // Routes each player-bar control by view id. Play, pause and stop go to the service as
        // action intents, while prev and next either go to the service or only move the local
        // list, depending on whether the service plays this list.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Before playing, the service is given this screen's list, so play starts at
                    // the list's current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio340858.this, audioService.getClass());
                    intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio340858.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio340858.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, prev and next only move this list's
                // current index and redraw the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio340858.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio340858.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio340858.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio340858.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, based on the stored mode rather than the
                // playlist's flag.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap steps through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // toasting each new mode.
                switch (mode) {
                case OFF:
                    // Switch to repeating the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Switch to repeating all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Switch to repeating nothing
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the list position as their item id and the action as their group id.
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and groups 11 to 19 are handled
        // here as well.
        final int position = item.getItemId();
        // A -1 item id has no list position, so the item is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
        case 11:
            // Download the track and play it when done
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; other items fall through and
                    // the item still counts as handled.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntent.getService
                        // returns an existing token when both the request code and an equal intent
                        // match, so fresh codes keep the play request and the playlist-reload
                        // request from being mixed up with each other or with earlier ones.
                        final int audioDownloadedId = RequestCodeGenerator.next();

                        // This local variable shadows the field, so the intent reads the list as
                        // it was when the action was chosen.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY",
                                null, Audio340858.this, AudioService.class);
                        audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio340858_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TITLE", title);
                        }

                        // A second PendingIntent, carried inside the play intent, lets the
                        // receiver reload Audio340858_playlist.json through the manager.
                        Intent loadIntent = Audio340858_PlaylistManager.createLoadIntent(Audio340858.this,
                                "Audio340858_playlist.json");
                        final int loadPlaylistId = RequestCodeGenerator.next();
                        PendingIntent loadPlaylistPending = PendingIntent.getService(Audio340858.this, loadPlaylistId,
                                loadIntent, 0);
                        audioIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

                        // The play request becomes a PendingIntent that the cache service fires
                        // once the download finishes, which is how "download and play" waits for
                        // the file.
                        final PendingIntent intent = PendingIntent.getService(Audio340858.this, audioDownloadedId,
                                audioIntent, 0);
                        if (intent == null) {
                            Toast.makeText(Audio340858.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent, with AUTOPLAY and
                            // the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                final Intent downloadIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            }
            break;
        case 12:
            // Download song
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same checks as group 11, but the download runs without auto-play.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
        case 13:
            // Cancel download
            {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Groups 14 and 15 both start the chosen track.
        case 14:
        case 15:
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause
        {
            boolean pausing = false;
            // A pause is sent only when the service plays this list and the position is its current track.
            if (audioService != null && playlist != null) {
                // hasSameId accepts the service's list even when it is a different object, as long
                // as the ids match.
                if (playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        pausing = true;
                        // Auto-start is switched off before the pause intent is sent.
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                    }
                }

                if (pausing) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio340858.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;
        case 17:
            // Stop
        {
            boolean stopping = false;
            if (audioService != null && playlist != null) {
                // Same checks as pause: a stop is sent only for this list's current track.
                if (playlist.hasSameId(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        stopping = true;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                    }
                }

                if (stopping) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio340858.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;
        case 18:
        {
            boolean changedIcon = false;
            if (audioService != null && playlist != null) {
                // If this list is playing, the player is rewound to 0 and the entry's saved
                // position is set to 0. Otherwise only the position changes, and only with a bound
                // cache service. The list is redrawn only when something changed.
                if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Reset the player to the beginning of this track
                    audioService.playerType = 0;
                    // Auto-start is switched off first, and the seek to 0 then rewinds the track
                    // that is playing.
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changedIcon = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changedIcon = true;
                    }
                }

                if (changedIcon) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;
        case 19:
            // Delete
        {
            // Deletes the stored file for the item's uri, either through the bound cache service
            // or through a DELETE intent when it is not bound.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        final Intent deleteIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
        }
        break;
        // Sound actions need write-settings access first and storage permission second. For
        // example, on Android 6.0 or later without write-settings access, group 2 at position 5
        // runs requestSettingsPermission(2, 5), then the settings screen, then onActivityResult
        // with code 50, then requestSoundPermission(2, 5), and finally setAsSound(5,
        // TYPE_NOTIFICATION).
        case 1:
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            // Share the track
            if (showShareOption) {
                // The share sheet opens only when an item was found; otherwise a toast explains
                // why.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        String description = buildTrackDescription(currentItem);
                        if (description.length() == 0) {
                            String thisApp = AppNames.getName(Audio340858.this, screenIndex);
                            description = getString(R.string.listening_to, thisApp);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(Audio340858.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio340858.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    // The item is parked in pendingAudioItem, and onPrepareDialog for the progress
                    // dialog reads it and starts the fetch.
                    pendingAudioItem = currentItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from Android 6.0 (API 23); earlier versions report
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio340858.this) : true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware, so only a device that reports
        // PHONE_TYPE_NONE is treated as having none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String buildTrackDescription(AudioItem audioItem) {
        // Builds the share text. For example, title "T", artist "A", no album and year "Y" give "T
        // (A, Y)"; a shareable item then gets a space and its uri appended. With no title the uri
        // alone is used, and the result is always wrapped in the listening_to string.
        String description = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.dateText;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = audioItem.title;
                // Commas go only between parts that are present, so album and year without an
                // artist give "T (Album, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description = audioItem.title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            } else {
                // We only have the path to show
                String path = audioItem.uri;
                // With no title, an empty or null uri leaves the description empty.
                if (path != null && path.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, description));
    }

    private void playTrackAt(final int position) {
        // The current index is set before anything else, so even with no service the list
        // highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist; if there is no adapter or no
        // item at that position, nothing is sent.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio340858.this, audioService.getClass());
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes refreshPlayerControls replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                // Bind the service if it's not bound
                if (!serviceBound) {
                    // If the service is not yet bound, the play intent also serves as the bind
                    // intent, and onServiceConnected refreshes the controls. bindRequested makes
                    // onStop unbind it.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when enabled. The refresh item is kept only
        // when the list can be expanded, and a refresh animation requested before the menu existed
        // starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the sub-menu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at repeat_mode_off, so any mode other than ONE_TRACK or ALL_TRACKS is
                // shown as off.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, defaulting to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible (-1), together
        // with the playlist's player state name and current index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        // The adapter is created once and later only given the new list, so its listeners stay in
        // place. The saved scroll position is restored after every refresh.
        if (recyclerView != null) {
            // Refresh the list
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(Audio340858.this, this, this, playlist, R.layout.audio_list_row_audio340858);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // list. For example, a paused session of this same list, or anything already
                    // playing, is left alone, but the request is still cleared.
                    if (autoPlayTrack >= 0) {
                        boolean isSameList = playlist.hasSameId(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        // See if we're supposed to autoplay the first file
                        if (autoPlayPending) {
                            // Start at the first track
                            boolean isSameList = playlist.hasSameId(audioService.getPlaylist());
                            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                                playTrackAt(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices update the mode and still report unhandled, so the superclass also sees
        // them. Repeat choices count as handled only when a playlist exists; the method returns
        // true when either this code or the superclass handled the item.
        boolean handled = true;

        final int itemId = item.getItemId();

        switch (itemId) {
        case R.id.refresh:
            {
                // The scroll position is saved first so restoreListPosition in refreshList can
                // return to it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.goto_current_track:
            // The list scrolls to the current track while the service plays this list.
            if (playlist != null && audioService != null && playlist.hasSameId(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1) {
                recyclerView.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.share:
            // Share the track
            Intent intent = null;
            // Prefers the service's now-playing text, adding the item's uri when it is shareable.
            // Next comes this list's current item, and last a message naming the app.
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as if it were a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                // If this is a stream, include the URL
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the current track's description
                description = buildTrackDescription(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
                String thisApp = AppNames.getName(Audio340858.this, screenIndex);
                description = getString(R.string.listening_to, thisApp);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isFileCached(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the
        // location that service maps the path to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Runs in the background to reconcile the cache entries of each playlist item with the files
     * on storage and with the player's state. It reports whether anything changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio340858 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            } else {
                // Both flags come from the same storage check. The first gates the file checks,
                // the second gates resuming queued downloads.
                boolean mountedReadWrite = StorageChecker.isStorageAvailable();
                boolean allowDownload = StorageChecker.isStorageAvailable();
                AudioCacheService cache = activity.audioCacheService;

                if (activity.audioService != null) {
                    boolean isSelectedPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // each item is compared with that placeholder.
                    AudioItem currentItem = isSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.equals(currentItem);
                            // Saved entries whose file is gone, or whose storage is unavailable,
                            // lose their has-file mark. Unsaved DOWNLOADED entries are either
                            // marked as having the file or reset to NONE, and both outcomes count
                            // as a change.
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean needUpdate = (!mountedReadWrite || !activity.isFileCached(cacheItem.fileName));
                                    if (needUpdate) {
                                        cache.setHasFile(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mountedReadWrite && activity.isFileCached(cacheItem.fileName)) {
                                        cache.setHasFile(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads resume for remote, non-live items. PLAYING or
                                // STREAMING entries that are no longer the player's current track
                                // on this list become STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        cache.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSelectedPlaylist || !isCurrentTrack)) {
                                    // The track is no longer playing
                                    cache.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // player runs, and to PAUSED while it is paused; a stopped player
                            // skips the update through continue.
                            if (isSelectedPlaylist && isCurrentTrack) {
                                // Match the cache state to the player's state
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service there is no player state to copy, so only the file
                    // checks run.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cache.isCached(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean needUpdate = (!mountedReadWrite || !activity.isFileCached(cacheItem.fileName));
                                    if (needUpdate) {
                                        cache.setHasFile(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mountedReadWrite && activity.isFileCached(cacheItem.fileName)) {
                                        cache.setHasFile(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is redrawn for a cancelled run or a run that changed nothing.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fills the contentAdLayout container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Audio340858.this, layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The controls are inflated and wired, then the recycler is set
        // up, then saved state is restored, and only then is the playlist loaded; refreshList and
        // the restored title both need the views to exist.
        super.onCreate(savedInstanceState);

        // Initialize
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio340858_activity_title);

        // Play controls
        //=============
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is inflated with NO_ID so the controls keep the ids from the music_controls
        // layout.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
            	stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // Create the list view
        //=====================
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring when only the row contents change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (screenIndex == -1) {
            screenIndex = AppNames.getDefaultIndex(this);
        }

        boolean isDataLoading = false;

        // isDataLoading becomes true when the info dialog was showing or an info fetch was
        // pending. That later changes the saved-playlist age limit from a day to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isDataLoading = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                isDataLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown right away, before any service connection can supply
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if a track is to be auto-played
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent does not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. isExpandable is worked out again only on a fresh start,
        // because otherwise the restored flags hold.
        if (Audio340858_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio340858_track_types, R.array.Audio340858_track_files);
            }

            // Show the refresh animation if it's currently expanding the playlist
            if (Audio340858_PlaylistManager.isExpanding(this)) {
                // Shows the animation only for an expansion, not for a plain load.
                startRefreshAnimation();
            }
        } else {
            // Expandable arrays go through the manager's saved file. The age limit is a day, or 0
            // when the track info dialog was showing or a fetch was pending.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340858_track_types, R.array.Audio340858_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it's at most a day old
                loadPlaylist((!showingTrackInfo && !isDataLoading) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Arrays that need no expansion are built into the playlist here on the main
                // thread and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio340858/playlist_0";
                builder = builder.addTracks(this, R.array.Audio340858_track_files,
                        R.array.Audio340858_track_titles,
                        R.array.Audio340858_track_descriptions,
                        R.array.Audio340858_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = Audio340858.this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }

        // Use up/down volume keys change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show the ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Audio340858.this, layout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position for the next restoreListPosition,
        // including after a rotation.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles runtime storage permission codes 1, 2 and 3. On a grant it sets the sound for
     * pendingTrackIndex; an empty result array, which means the request was cancelled, does
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case 1:
        case 2:
        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                    case 1: {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                    case 2: {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                    case 3: {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            }
            break;

        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared after every result, so a later callback cannot reuse a
        // stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back to a stopped screen refreshes the list according to the manager's last
        // status: EXPANDED expands again, and SAVED reloads the file if it is at most a day old.
        super.onRestart();
        // Expand the playlist again or reload the saved one
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio340858_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it's at most a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the details dialog's state
        if (pendingAudioItem != null) {
            // The item is saved so a recreated activity can start the info fetch again from
            // onPrepareDialog.
            state.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing; otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the play mode from PodcastPreferences each time the screen starts.
        playMode = PodcastPreferences.getPlayMode(Audio340858.this);

        // Binding uses a START intent tagged with player type 0. The bindRequested check prevents
        // a second bind while one is pending or active.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.START", null,
                    Audio340858.this, AudioService.class);
            startIntent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already set. onStop unregisters it and
        // sets it back to null, which keeps registrations and unregistrations paired.
        if (audioServiceReceiver == null) {
            // Set up the broadcast receiver for the player's state changes
            IntentFilter broadcastIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Set up the broadcast receiver for the ringtone results
            IntentFilter broadcastIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.RINGTONE_SET");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up the broadcast receiver for the playlist manager
            IntentFilter broadcastIntentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
            }
        }

        // Draws the player bar from the current state; the service connection refreshes it again
        // once bound.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A playlist from expandable arrays is saved on stop unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio340858_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if a bind was started here, and resets both flags so the next onStart binds
        // again.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next use. Setting seekBar to null also stops
        // progressUpdater's loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;

        // This is the only place audioService is cleared.
        audioService = null;

        super.onDestroy();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares ids, not instances, so a copy of this screen's list held by the service still
        // counts as this list.
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // DIALOG_SHOW_TRACK_INFO fills the dialog from the trackInfo fields.
        // DIALOG_GETTING_TRACK_INFO starts the fetch that leads to it.
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO: {
                // Each section, whether artist, album, year, stream status or description, is
                // shown with its heading and rule only when its text is non-empty; otherwise all
                // three views are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; an immediate scrollTo could run before the content has its
                            // height.
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

            }
            break;

        // Starts a fetch along one of three routes. A non-live asset reads its tags from an asset
        // file descriptor, another non-live item is read as a stream, and a live stream goes
        // through TrackInfoLoaderTask unless its uri equals lastBadHtml.
        case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        pendingAudioItem = item;

                        TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                                // The tag callback clears the task state first and then posts the
                                // dialog switch to the handler, as showTrackInfo does.
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // An empty loaded title falls back to the item's own
                                            // title, and the stream status section is left empty.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            metadataTask = new AssetTrackInfoTask(listener);
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "Audio340858/playlist_0" and uri "t.mp3" open
                                // "Audio340858/playlist_0/t.mp3"; an empty folder leaves the uri
                                // unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                ((AssetTrackInfoTask)metadataTask).execute(descriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still opens, with only
                                // the title and description.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            metadataTask = new TrackInfoStreamTask(listener);
                            ((TrackInfoStreamTask)metadataTask).execute(item.uri);
                        }
                    } else {
                        // Load the live stream's metadata only if it wasn't loaded before
                        if (isNewBadHtml(item.uri)) {
                            // The live route keeps the item pending until showTrackInfo clears it.
                            pendingAudioItem = item;
                            TrackInfoLoaderCallback listener = new TrackInfoLoaderCallback() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfoData loadedData) {
                                    showTrackInfo(item, loadedData);
                                }
                            };

                            metadataTask = new TrackInfoLoaderTask(listener);
                            ((TrackInfoLoaderTask)metadataTask).execute(item.uri);
                        } else {
                            // Show only the stream's title because no other data has been loaded
                            showTrackInfo(item, TrackInfoData.empty());
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example after recreation with nothing to fetch,
                    // the progress dialog is removed on the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog once per showDialog after removeDialog. The info dialog inflates a
        // new trackInfoView, which onPrepareDialog and onSaveInstanceState read.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.
                        Builder(Audio340858.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by its button or by cancelling clears
                                // the flag that saves and restores it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
            break;

        case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, but
                        // only when a task is running; the dialog is removed so the next request
                        // creates a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

        default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    private void setTrackTitle(String display) {
        // The text is stored even when no view is found, so it can be saved and shown again after
        // recreation.
        statusText = display;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(display);
        }
    }

    /**
     * Looks the view up once and reuses it; the blinker toggles the same view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // Stops the blinker only if the time view is known, and leaves the time visible so it is
        // not stuck hidden halfway through a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the player bar background unchanged but still applies the text
        // color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the service's state, position, title and error broadcasts, but only while the
         * service plays a list with this screen's id.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore states of other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as an enum name and drives the buttons, the blinking and the
            // progress display; each state change ends with a redraw of the rows so the row icons
            // match.
            if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED".equals(action)) {
                String response = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(response)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Show the pause button (playing, possibly buffering)
                    updatePlayPauseButtons(true);
                    // While preparing, the pause button already shows and the progress is reset to
                    // zero.
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                case Paused: {
                        // Update buttons (pause-button to play-button)
                        updatePlayPauseButtons(false);
                        // A pause starts blinking the current time, and the Playing, Preparing and
                        // Stopped states stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                case Stopped:
                    // Clear everything
                    resetProgressDisplay();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clear the track title unless it shows that there's no track
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // After a stop the title is blanked, unless it already reads no_track.
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Force a refresh of the adapter so the play icon is updated
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only while the seek bar exists, which is between onStart and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String display = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.NOW_PLAYING_TEXT");
                // A non-empty now-playing text is blanked if it arrives after the player stopped
                // and the title is not no_track. Empty or missing text shows no_track.
                if (display != null && display.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        display = "";
                    }
                } else {
                    display = getString(R.string.no_track);
                }

                setTrackTitle(display);
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String display = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                if (display != null) {
                    setTrackTitle(display);
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio340858_playlist.json only if the file is within maxAgeMillis.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.action.LOAD",
                null, Audio340858.this, Audio340858_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.FILENAME",
                "Audio340858_playlist.json");
        intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. If the service holds no list, the new list is
        // set directly without the index search.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // This compares against the playlist field, not the argument. Both callers assign
                // the field to the argument first, so they are the same object there. If the
                // service's list is neither playlist nor hasSameId newPlaylist, the method returns and
                // the service keeps its own list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item that is
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by uri. For example, an item that moved from row 3 to row 5 in
                    // the reloaded list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This is reached whenever the service has a list, including the same-instance case that
                // skips the index search. The new list then shows the same playing, paused or
                // stopped state as the player.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service takes the new list in every case that gets this far.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void startRefreshAnimation() {
        // If the menu is not built yet, the animation is deferred; onCreateOptionsMenu starts it
        // when startProgressWhenReady is set.
        if (refreshMenuItem == null) {
            // Start it once the menu item is available
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the deferred flag too, so a stop that comes before the menu exists cancels the
     * pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which are not list rows, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group, matching
        // onContextItemSelected. An invalid position adds nothing, and the ringtone entry also
        // needs phone hardware.
        AudioItem currentItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}

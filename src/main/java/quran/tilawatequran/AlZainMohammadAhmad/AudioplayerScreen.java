/*
 * Runs a playlist screen on top of a playlist manager service and AudioService. onCreate registers
 * a local receiver for the manager's three broadcasts, starts the manager's load and binds
 * AudioService, and onDestroy undoes the receiver and the binding. A not-loaded broadcast makes
 * the screen ask for an expanded list, and any other broadcast refreshes the adapter from
 * getCurrentPlaylist. A track info request stores the chosen item, opens dialog 3, and
 * onPrepareDialog then either starts a status lookup or hands the item straight to
 * handleTrackInfo, whose outcome the subclass shows in dialog 2. infoTask and pendingTrackInfoItem
 * are the lookup state shared by these steps, and dismissTrackInfoLoading clears both.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The tracks of an Audioplayer screen's playlist, loaded through the screen's playlist manager:
 * the saved list when there is one, else the list expanded from the screen's resource arrays,
 * which the manager then saves for the next start. A tap plays the track through AudioService. A
 * long-press on a track offers its track info: dialog 3 shows while the info is looked up, dialog 2
 * shows it.
 */
abstract class AudioplayerScreen extends AppCompatActivity
        implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Dialog ids for showDialog and removeDialog; the subclass's result runnables remove dialog 3
     * and show dialog 2 by these ids.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group of the context menu's track info entry; the entry's id is the track's position.
     */
    private static final int TRACK_INFO_ITEM = 6;

    private final String playlistLoaded;
    private final String playlistNotLoaded;
    private final String playlistExpanded;
    private final int trackInfoLayout;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final Handler handler = new Handler();
    PlaylistAdapter adapter;
    /**
     * Track chosen from the context menu, read by onPrepareDialog; null means no lookup is
     * waiting, as for a dialog restored with the screen.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup running now, kept so cancelling dialog 3 can cancel it; the subclass replaces it with
     * its details task for files.
     */
    AsyncTask<String, ?, ?> infoTask;
    /**
     * Null until dialog 2 is first created, which is why applyTrackInfo and refreshTrackInfoState
     * check it before use.
     */
    View trackInfoView;
    /**
     * Set only while bound; onItemClick drops taps while it is null.
     */
    AudioService audioService;

    final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the bound binder is a ServiceBinder and takes the service from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not loaded means there was no saved list, so the screen asks for one built from
            // resources; loaded and expanded both just push the manager's list into the adapter.
            if (playlistNotLoaded.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(getCurrentPlaylist());
            }
        }
    };

    /**
     * The three broadcasts of the screen's playlist manager that the screen listens for, and the
     * layout of its dialog 2.
     */
    AudioplayerScreen(String playlistLoaded, String playlistNotLoaded, String playlistExpanded, int trackInfoLayout) {
        this.playlistLoaded = playlistLoaded;
        this.playlistNotLoaded = playlistNotLoaded;
        this.playlistExpanded = playlistExpanded;
        this.trackInfoLayout = trackInfoLayout;
    }

    /**
     * The manager's intent that loads the screen's saved playlist.
     */
    abstract Intent createLoadIntent();

    /**
     * The playlist the screen's manager holds.
     */
    abstract Playlist getCurrentPlaylist();

    /**
     * The manager expands the playlist it holds, so a list with the screen's id and no tracks goes
     * there first.
     */
    abstract void expandPlaylist();

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either: the one the screen's lookup listener keeps.
     */
    abstract String failedStreamUrl();

    /**
     * The listener of the live stream status lookup for the item: it keeps a failing address and
     * passes the status on to handleTrackInfo.
     */
    abstract TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item);

    /**
     * Shows the item's track info once the live stream's status is known: data is null when the
     * status page could not be read, TrackInfoData.empty() when there was none to read. A live
     * stream has no tags, so its info is the item's own; a file's details are read from its tags
     * in the background.
     */
    abstract void handleTrackInfo(AudioItem item, TrackInfoData data);

    /**
     * Puts the info fields into dialog 2's view once it is made.
     */
    abstract void applyTrackInfo();

    /**
     * Dialog 2 is closed: the screen clears its flag that dialog 2 shows the track info.
     */
    abstract void onTrackInfoDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        // This activity is passed as the context and as the click listener and context menu
        // creator that it implements.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio340858);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The receiver is registered before the load is started, so the manager's first broadcast
        // cannot arrive before anyone listens.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(playlistLoaded);
        filter.addAction(playlistNotLoaded);
        filter.addAction(playlistExpanded);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load's result comes back only as one of the three broadcasts above.
        startService(createLoadIntent());
        // BIND_AUTO_CREATE creates AudioService if it is not running; audioService stays null
        // until onServiceConnected.
        bindService(new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.START", null, this, AudioService.class),
                audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps a late broadcast from touching the adapter of a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    /**
     * The service takes the screen's list and plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        if (audioService != null) {
            // The list goes to the service before the play intent, so the track index in the
            // intent refers to this screen's list.
            audioService.setPlaylist(getCurrentPlaylist());
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(adapter.getItem(position).title);
        // The item id carries the adapter position, so onContextItemSelected finds the track
        // without other state.
        menu.add(TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only this group is handled here; any other menu entry goes to the base class.
        if (item.getGroupId() == TRACK_INFO_ITEM) {
            pendingTrackInfoItem = adapter.getItem(item.getItemId());
            // Opening dialog 3 is what starts the lookup, since onPrepareDialog runs on every
            // show.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Closing dialog 2 clears the screen's flag; cancelling dialog 3 cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // The view is inflated only when the dialog is created; later shows reuse it, so the
            // subclass fills the fields through applyTrackInfo before each showDialog.
            trackInfoView = LayoutInflater.from(this).inflate(trackInfoLayout, null);
            applyTrackInfo();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onTrackInfoDismissed();
                }
            });
            return dialog;
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // infoTask is null when the lookup went straight to handleTrackInfo without a
                    // task.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    dismissTrackInfoLoading();
                    // Removing the dialog rather than only dismissing it makes the next showDialog
                    // create a fresh dialog 3.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the lookup of the pending track: a live stream's status page is read first,
     * unless its address is known to fail.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // A dialog restored with the screen has no lookup behind it: it is just removed
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            } else if (item.trackType.isLiveStream() && !item.uri.equals(failedStreamUrl())) {
                TrackInfoLoaderTask task = new TrackInfoLoaderTask(createTrackInfoLoadListener(item));
                infoTask = task;
                // The listener from the subclass calls handleTrackInfo when the status is known.
                task.execute(item.uri);
            } else {
                handleTrackInfo(item, TrackInfoData.empty());
            }
        }
    }

    /**
     * The lookup is over: no task runs and no track waits for its info.
     */
    void dismissTrackInfoLoading() {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 shows the next track's info from its top.
     */
    void refreshTrackInfoState() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * A section of dialog 2 with no text is hidden.
     */
    void showInfo(int textId, String text) {
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text's parent is the section that is hidden; for example a null or empty lyrics
        // string hides the lyrics section.
        textView.setText(text);
        ((View) textView.getParent()).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}

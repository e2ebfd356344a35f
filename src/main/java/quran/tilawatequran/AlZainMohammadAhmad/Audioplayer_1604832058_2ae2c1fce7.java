package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
 * The tracks of this screen's playlist, loaded through its playlist manager: the saved list when
 * there is one, else the list expanded from the screen's resource arrays, which the manager then
 * saves for the next start. A long-press on a track offers its track info: dialog 3 shows while
 * the info is looked up, dialog 2 shows it.
 */
public class Audioplayer_1604832058_2ae2c1fce7 extends AppCompatActivity
        implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832058_2ae2c1fce7_playlist.json";
    private static final String EXTRA_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group of the context menu's track info entry; the entry's id is the track's position.
     */
    private static final int TRACK_INFO_ITEM = 6;

    final Handler handler = new Handler();
    PlaylistAdapter adapter;
    AudioItem pendingTrackInfoItem;
    AsyncTask<String, ?, ?> infoTask;
    View trackInfoView;

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either; it is not asked again.
     */
    String errorMessage;
    String audioUrl;
    String artist;
    String album;
    String genre;
    String lyrics;
    String imageUrl;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean ready;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getCurrentPlaylist());
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_main);
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio340858);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The manager expands the playlist it holds, so a list with the screen's id and no tracks goes
     * there first.
     */
    void expandPlaylist() {
        Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer_1604832058_2ae2c1fce7", null).build());
        Intent intent = new Intent(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A tap does nothing: this screen plays no tracks.
     */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(adapter.getItem(position).title);
        menu.add(TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == TRACK_INFO_ITEM) {
            pendingTrackInfoItem = adapter.getItem(item.getItemId());
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Closing dialog 2 clears ready; cancelling dialog 3 cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHOW_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_2ae2c1fce7_track_info, null);
            access$5100(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ready = false;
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
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    access$5400(Audioplayer_1604832058_2ae2c1fce7.this);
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
            } else if (item.trackType.isLiveStream() && !item.uri.equals(errorMessage)) {
                TrackInfoLoaderTask task = new TrackInfoLoaderTask(new Audioplayer_1604832058_2ae2c1fce7$16(this, item));
                infoTask = task;
                task.execute(item.uri);
            } else {
                access$3300(this, item, TrackInfoData.empty());
            }
        }
    }

    /**
     * Shows the item's track info once the live stream's status is known: data is null when the
     * status page could not be read, TrackInfoData.empty() when there was none to read. A live
     * stream has no tags, so its info is the item's own; a file's details are read from its tags
     * in the background.
     */
    static void access$3300(Audioplayer_1604832058_2ae2c1fce7 activity, AudioItem item, TrackInfoData data) {
        if (data == null) {
            activity.handler.post(new Audioplayer_1604832058_2ae2c1fce7$19(activity));
        } else if (item.trackType.isLiveStream()) {
            activity.handler.post(new Audioplayer_1604832058_2ae2c1fce7$18(activity, item));
        } else {
            TrackDetailsTask task = new TrackDetailsTask(new Audioplayer_1604832058_2ae2c1fce7$17(activity, item),
                    new Audioplayer_1604832058_2ae2c1fce7$18(activity, item), new Audioplayer_1604832058_2ae2c1fce7$19(activity));
            activity.infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * The lookup is over: no task runs and no track waits for its info.
     */
    static void access$5400(Audioplayer_1604832058_2ae2c1fce7 activity) {
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Puts the info fields into dialog 2's view once it is made.
     */
    static void access$5100(Audioplayer_1604832058_2ae2c1fce7 activity) {
        if (activity.trackInfoView != null) {
            activity.showInfo(R.id.address_text, activity.audioUrl);
            activity.showInfo(R.id.artist_text, activity.artist);
            activity.showInfo(R.id.album_text, activity.album);
            activity.showInfo(R.id.genre_text, activity.genre);
            activity.showInfo(R.id.lyrics_text, activity.lyrics);
            activity.showInfo(R.id.image_text, activity.imageUrl);
        }
    }

    /**
     * Dialog 2 shows the next track's info from its top.
     */
    static void access$5600(Audioplayer_1604832058_2ae2c1fce7 activity) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * A section of dialog 2 with no text is hidden.
     */
    private void showInfo(int textId, String text) {
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        ((View) textView.getParent()).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}

/*
 * Shows one Audioplayer screen's track-info dialog and sends its playlist loading and expansion to
 * the matching PlaylistManager service. The results return as the three broadcasts passed to the
 * base class. A loaded track info flows from TrackInfoLoadListener into handleTrackInfo. That
 * method picks the error toast, the fallback runnable, or a TrackDetailsTask reporting to
 * TrackInfoResultListener. The two dialog paths fill the info fields and then call applyTrackInfo,
 * so the fields carry the text between the tasks and the view.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audioplayer screen whose dialog 2 shows a track's title, artist, album, year, a comment and
 * the track's description.
 */
public class Audioplayer_1604832090_dba5d2f489 extends AudioplayerScreen
{

    /**
     * Names the file both read by createLoadIntent and written after expansion, so a saved
     * expansion is what the next load finds.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832090_dba5d2f489_playlist.json";

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either; it is not asked again.
     */
    String trackInfoUrl;
    /**
     * Text for dialog 2. It is written only by the result and fallback paths, which set all six
     * fields before applyTrackInfo copies them into the views.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean showingTrackInfo;

    public Audioplayer_1604832090_dba5d2f489()
    {
        // Passes the PlaylistManager's loaded, not-loaded and expanded broadcast actions and the
        // dialog 2 layout to the base class.
        super(Audioplayer_1604832090_dba5d2f489_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1604832090_dba5d2f489_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1604832090_dba5d2f489_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                R.layout.audioplayer_dba5d2f489_track_info);
    }

    @Override
    Intent createLoadIntent()
    {
        return Audioplayer_1604832090_dba5d2f489_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604832090_dba5d2f489_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandPlaylist()
    {
        // The current playlist becomes a new expander-built one named for this screen before the
        // expand request is sent, so getCurrentPlaylist no longer returns the old list.
        Audioplayer_1604832090_dba5d2f489_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer_1604832090_dba5d2f489", null).build());
        Intent intent = new Intent(Audioplayer_1604832090_dba5d2f489_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1604832090_dba5d2f489_PlaylistManager.class);
        // Resource IDs of this screen's arrays of files, titles, descriptions and track types are
        // sent, not the arrays themselves.
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_files);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_titles);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_descriptions);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_types);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // With EXTRA_FILENAME set to PLAYLIST_FILENAME, the expanded list is saved where
        // createLoadIntent will load it.
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    String failedStreamUrl()
    {
        // The address stored by TrackInfoLoadListener for code -3 or -1, or null if no such code
        // has arrived.
        return trackInfoUrl;
    }

    @Override
    TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item)
    {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    void handleTrackInfo(AudioItem item, TrackInfoData data)
    {
        // Null data and live streams are handled by runnables posted to handler, which run on its
        // looper. Only a non-live track with data starts a details fetch.
        if (data == null)
        {
            handler.post(new TrackInfoErrorToast(this));
        }
        else if (item.trackType.isLiveStream())
        {
            handler.post(new TrackInfoFallbackTask(this, item));
        }
        else
        {
            TrackDetailsTask task = new TrackDetailsTask(new TrackInfoResultListener(this, item),
                    new TrackInfoFallbackTask(this, item), new TrackInfoErrorToast(this));
            // Stored in the base class's infoTask before execute.
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    void applyTrackInfo()
    {
        // A null trackInfoView skips the copy. The fields still hold the text for a later call.
        if (trackInfoView != null)
        {
            showInfo(R.id.title_text, infoTitle);
            showInfo(R.id.artist_text, infoArtist);
            showInfo(R.id.album_text, infoAlbum);
            showInfo(R.id.year_text, infoYear);
            showInfo(R.id.comment_text, infoComment);
            showInfo(R.id.description_text, infoDescription);
        }
    }

    @Override
    void onTrackInfoDismissed()
    {
        // Only the flag changes; the fields keep the last track's values.
        showingTrackInfo = false;
    }

    /**
     * Listener for a track info load on behalf of one item. It forwards the result together with that
     * item.
     */
    static final class TrackInfoLoadListener implements TrackInfoLoaderTask.Listener
    {
        final Audioplayer_1604832090_dba5d2f489 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfoLoaded(TrackInfoData trackInfoData)
        {
            // Passes the item fixed at construction, so handleTrackInfo gets the track the request
            // was made for.
            outer.handleTrackInfo(item, trackInfoData);
        }

        @Override
        public final void onStatusChanged(String url, int code)
        {
            // Only codes -3 and -1 store the address. Other codes are ignored.
            if(code == -3 || code == -1)
                outer.trackInfoUrl = url;
        }

        TrackInfoLoadListener(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }
    }

    /**
     * Fills the info fields for one item from the fetched details and then swaps dialog 3 for dialog
     * 2.
     */
    static final class TrackInfoResultListener
        implements TrackDetailsListener
    {
        final Audioplayer_1604832090_dba5d2f489 outer;
        final AudioItem item;

        @Override
        public final void onTrackDetails(TrackDetails details)
        {
            // Dialog 3 is removed, so it is rebuilt on its next showDialog, and the loading state
            // is dismissed before any field is written.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            outer.infoTitle = item.title;
            // With null details, artist, album and year are blanked so values from an earlier track do
            // not show.
            if(details != null)
            {
                outer.infoArtist = details.artist;
                outer.infoAlbum = details.album;
                outer.infoYear = details.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment is cleared on every result, so text from an earlier track never remains.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.applyTrackInfo();
            // Set before showDialog so the dialog is built from data that is already complete.
            outer.showingTrackInfo = true;
            // refreshTrackInfoState runs after showingTrackInfo is set, then dialog 2 is shown.
            outer.refreshTrackInfoState();
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }

        TrackInfoResultListener(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }
    }

    /**
     * Shows the info dialog using only the item's title and description. Artist, album, year and
     * comment are blanked.
     */
    static final class TrackInfoFallbackTask
        implements Runnable
    {
        final Audioplayer_1604832090_dba5d2f489 outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            // Here refreshTrackInfoState runs before the fields and showingTrackInfo change. The
            // same runnable serves live streams and TrackDetailsTask's fallback.
            outer.refreshTrackInfoState();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.applyTrackInfo();
            // Set before showDialog, as in the callback that has details.
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }

        TrackInfoFallbackTask(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }
    }

    /**
     * Closes dialog 3 and shows a toast. showingTrackInfo is left unchanged.
     */
    static final class TrackInfoErrorToast
        implements Runnable
    {
        final Audioplayer_1604832090_dba5d2f489 outer;

        @Override
        public final void run()
        {
            // Only dialog 3 is removed; the info fields keep the previous track's text.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorToast(Audioplayer_1604832090_dba5d2f489 activity)
        {
            outer = activity;
        }
    }
}

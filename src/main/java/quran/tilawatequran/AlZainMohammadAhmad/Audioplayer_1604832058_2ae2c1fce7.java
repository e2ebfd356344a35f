/*
 * Binds the generic screen to its own playlist manager, playlist file and resource arrays, and
 * holds the six info fields that dialog 2 displays. A lookup ends on one of three paths:
 * TrackInfoResultListener fills artist, album and genre from a file's tags, TrackInfoFallbackTask
 * fills only the address and image, and TrackInfoErrorToast reports failure. Each path removes
 * dialog 3, and the two info paths also clear the lookup state, set showingTrackInfo and show
 * dialog 2. TrackInfoLoadListener records a failing stream address in trackInfoUrl, so later
 * lookups for that stream skip its status page.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audioplayer screen whose dialog 2 shows a track's address, artist, album, genre, lyrics and
 * image address.
 */
public class Audioplayer_1604832058_2ae2c1fce7 extends AudioplayerScreen {

    /**
     * The same name goes to the load and to the expand intent, so a list saved after expanding is
     * the one loaded on the next start.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832058_2ae2c1fce7_playlist.json";
    /**
     * Prefix of the extra keys that the manager's expand action reads.
     */
    private static final String EXTRA_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either; it is not asked again.
     */
    String trackInfoUrl;
    /**
     * Read by applyTrackInfo; both info paths overwrite all six fields before showing dialog 2, so
     * no value survives from an earlier track.
     */
    String audioUrl;
    String artist;
    String album;
    String genre;
    String lyrics;
    String imageUrl;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean showingTrackInfo;

    public Audioplayer_1604832058_2ae2c1fce7() {
        // The three broadcast actions are built from the manager's prefix and must match what the
        // manager sends.
        super(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
                Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED",
                R.layout.audioplayer_2ae2c1fce7_track_info);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandPlaylist() {
        // The empty list with this screen's id is installed before the intent is sent, so the
        // manager finds it when the expand action runs.
        Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer_1604832058_2ae2c1fce7", null).build());
        Intent intent = new Intent(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class);
        // The four arrays are passed by resource id; the manager reads the files, titles,
        // descriptions and types from them.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1604832058_2ae2c1fce7_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list under PLAYLIST_FILENAME, which
        // createLoadIntent loads later.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    String failedStreamUrl() {
        // Null until a TrackInfoLoadListener records a failing address.
        return trackInfoUrl;
    }

    @Override
    TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    void handleTrackInfo(AudioItem item, TrackInfoData data) {
        // For a stream whose address already failed, onPrepareDialog passes TrackInfoData.empty(),
        // which is not null, so the fallback shows the item's own info; a file always reaches the
        // details task, which gets the result listener, the fallback and the toast for its
        // outcomes.
        if (data == null) {
            handler.post(new TrackInfoErrorToast(this));
        } else if (item.trackType.isLiveStream()) {
            handler.post(new TrackInfoFallbackTask(this, item));
        } else {
            TrackDetailsTask task = new TrackDetailsTask(new TrackInfoResultListener(this, item),
                    new TrackInfoFallbackTask(this, item), new TrackInfoErrorToast(this));
            // Stored so cancelling dialog 3 cancels the details task too.
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    void applyTrackInfo() {
        // Dialog 2 may not exist yet; its first onCreateDialog inflates the view and calls this
        // again.
        if (trackInfoView != null) {
            showInfo(R.id.address_text, audioUrl);
            showInfo(R.id.artist_text, artist);
            showInfo(R.id.album_text, album);
            showInfo(R.id.genre_text, genre);
            showInfo(R.id.lyrics_text, lyrics);
            showInfo(R.id.image_text, imageUrl);
        }
    }

    @Override
    void onTrackInfoDismissed() {
        showingTrackInfo = false;
    }

    /**
     * Track info listener bound to one AudioItem.
     */
    static final class TrackInfoLoadListener implements TrackInfoLoaderTask.Listener
    {
        /**
         * The screen whose fields the listener writes and whose handleTrackInfo it calls.
         */
        final Audioplayer_1604832058_2ae2c1fce7 outer;
        final AudioItem item;

        TrackInfoLoadListener(Audioplayer_1604832058_2ae2c1fce7 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onStatusChanged(String url, int code)
        {
            // Only codes -3 and -1 store the address. Others are ignored.
            if ((code == -3) || (code == -1))
                outer.trackInfoUrl = url;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfoData trackInfoData)
        {
            // Forwards the bound item with the data.
            outer.handleTrackInfo(item, trackInfoData);
        }
    }

    static final class TrackInfoResultListener implements TrackDetailsListener
    {
        final Audioplayer_1604832058_2ae2c1fce7 outer;
        final AudioItem item;

        TrackInfoResultListener(Audioplayer_1604832058_2ae2c1fce7 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails trackDetails)
        {
            // Dialog 3 is removed before the fields are filled. A null result blanks artist, album and
            // genre instead of keeping older values.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            outer.audioUrl = item.uri;
            if (trackDetails != null)
            {
                outer.artist = trackDetails.artist;
                outer.album = trackDetails.album;
                outer.genre = trackDetails.genre;
            }
            else
            {
                outer.artist = "";
                outer.album = "";
                outer.genre = "";
            }
            // Lyrics are always blanked here; the tags supply only artist, album and genre.
            outer.lyrics = "";
            // The image address comes from the item, not from the tags.
            outer.imageUrl = item.imageUrl;
            outer.applyTrackInfo();
            // showingTrackInfo is set before refreshTrackInfoState and dialog 2. In TrackInfoFallbackTask,
            // refreshTrackInfoState runs first.
            outer.showingTrackInfo = true;
            outer.refreshTrackInfoState();
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Same steps as TrackInfoResultListener with no details: every metadata field is blanked.
     */
    static final class TrackInfoFallbackTask implements Runnable
    {
        final Audioplayer_1604832058_2ae2c1fce7 outer;
        final AudioItem item;

        TrackInfoFallbackTask(Audioplayer_1604832058_2ae2c1fce7 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            // Runs before the fields are set and before showingTrackInfo is set.
            outer.refreshTrackInfoState();
            outer.audioUrl = item.uri;
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
            outer.lyrics = "";
            outer.imageUrl = item.imageUrl;
            outer.applyTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Posted when the status page could not be read; it closes dialog 3 but leaves the info
     * fields, showingTrackInfo and the lookup state untouched.
     */
    static final class TrackInfoErrorToast implements Runnable
    {
        final Audioplayer_1604832058_2ae2c1fce7 outer;

        TrackInfoErrorToast(Audioplayer_1604832058_2ae2c1fce7 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

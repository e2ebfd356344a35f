package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Intent;

/**
 * The Audioplayer screen whose dialog 2 shows a track's address, artist, album, genre, lyrics and
 * image address.
 */
public class Audioplayer_1604832058_2ae2c1fce7 extends AudioplayerScreen {

    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832058_2ae2c1fce7_playlist.json";
    private static final String EXTRA_PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";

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

    public Audioplayer_1604832058_2ae2c1fce7() {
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

    @Override
    String failedStreamUrl() {
        return errorMessage;
    }

    @Override
    TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item) {
        return new Audioplayer_1604832058_2ae2c1fce7$16(this, item);
    }

    @Override
    void handleTrackInfo(AudioItem item, TrackInfoData data) {
        if (data == null) {
            handler.post(new Audioplayer_1604832058_2ae2c1fce7$19(this));
        } else if (item.trackType.isLiveStream()) {
            handler.post(new Audioplayer_1604832058_2ae2c1fce7$18(this, item));
        } else {
            TrackDetailsTask task = new TrackDetailsTask(new Audioplayer_1604832058_2ae2c1fce7$17(this, item),
                    new Audioplayer_1604832058_2ae2c1fce7$18(this, item), new Audioplayer_1604832058_2ae2c1fce7$19(this));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    void applyTrackInfo() {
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
        ready = false;
    }

    /*
     * The names the $16..$19 files call handleTrackInfo, dismissTrackInfoLoading, applyTrackInfo
     * and refreshTrackInfoState by.
     */

    static void access$3300(Audioplayer_1604832058_2ae2c1fce7 activity, AudioItem item, TrackInfoData data) {
        activity.handleTrackInfo(item, data);
    }

    static void access$5400(Audioplayer_1604832058_2ae2c1fce7 activity) {
        activity.dismissTrackInfoLoading();
    }

    static void access$5100(Audioplayer_1604832058_2ae2c1fce7 activity) {
        activity.applyTrackInfo();
    }

    static void access$5600(Audioplayer_1604832058_2ae2c1fce7 activity) {
        activity.refreshTrackInfoState();
    }
}

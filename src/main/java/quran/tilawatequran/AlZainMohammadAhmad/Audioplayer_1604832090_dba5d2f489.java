package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Intent;

/**
 * The Audioplayer screen whose dialog 2 shows a track's title, artist, album, year, a comment and
 * the track's description.
 */
public class Audioplayer_1604832090_dba5d2f489 extends AudioplayerScreen
{

    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832090_dba5d2f489_playlist.json";

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either; it is not asked again.
     */
    String trackInfoMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean trackInfoReady;

    public Audioplayer_1604832090_dba5d2f489()
    {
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
        Audioplayer_1604832090_dba5d2f489_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer_1604832090_dba5d2f489", null).build());
        Intent intent = new Intent(Audioplayer_1604832090_dba5d2f489_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1604832090_dba5d2f489_PlaylistManager.class);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_files);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_titles);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_descriptions);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1604832090_dba5d2f489_track_types);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1604832090_dba5d2f489_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    String failedStreamUrl()
    {
        return trackInfoMessage;
    }

    @Override
    TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item)
    {
        return new Audioplayer_1604832090_dba5d2f489$16(this, item);
    }

    @Override
    void handleTrackInfo(AudioItem item, TrackInfoData data)
    {
        if (data == null)
        {
            handler.post(new Audioplayer_1604832090_dba5d2f489$19(this));
        }
        else if (item.trackType.isLiveStream())
        {
            handler.post(new Audioplayer_1604832090_dba5d2f489$18(this, item));
        }
        else
        {
            TrackDetailsTask task = new TrackDetailsTask(new Audioplayer_1604832090_dba5d2f489$17(this, item),
                    new Audioplayer_1604832090_dba5d2f489$18(this, item), new Audioplayer_1604832090_dba5d2f489$19(this));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    void applyTrackInfo()
    {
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
        trackInfoReady = false;
    }

    /*
     * The names the $16..$19 files call handleTrackInfo, dismissTrackInfoLoading, applyTrackInfo
     * and refreshTrackInfoState by.
     */

    static void access$3300(Audioplayer_1604832090_dba5d2f489 activity, AudioItem item, TrackInfoData data)
    {
        activity.handleTrackInfo(item, data);
    }

    static void access$5400(Audioplayer_1604832090_dba5d2f489 activity)
    {
        activity.dismissTrackInfoLoading();
    }

    static void access$5100(Audioplayer_1604832090_dba5d2f489 activity)
    {
        activity.applyTrackInfo();
    }

    static void access$5600(Audioplayer_1604832090_dba5d2f489 activity)
    {
        activity.refreshTrackInfoState();
    }
}

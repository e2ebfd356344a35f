/*
 * Shows the track-info dialog for one Audioplayer screen and hands playlist loading and expansion
 * to its PlaylistManager service. Playlist work goes out as intents built in createLoadIntent and
 * expandPlaylist, and comes back as the three broadcasts given to the base class. A track-info
 * request ends in TrackInfoLoadListener, which passes the result to handleTrackInfo. From there
 * exactly one path runs: TrackInfoErrorToast, TrackInfoFallbackTask, or a TrackDetailsTask that
 * reports to TrackInfoResultListener. Both dialog paths write the info fields before calling
 * applyTrackInfo, so those fields are the state the tasks share with the view.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Intent;
import android.widget.Toast;

/**
 * The Audioplayer screen whose dialog 2 shows a track's title, its band's name, summary and
 * details, an extra text and the track's description.
 */
public class Audioplayer_1604832072_d7c7903c48 extends AudioplayerScreen {

    /**
     * Used both to load the saved playlist and as the file an expanded playlist is saved to, so
     * both requests name the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1604832072_d7c7903c48_playlist.json";

    /**
     * The address of a live stream whose status page could not be read and would not be on a
     * second try either; it is not asked again.
     */
    String trackInfoUrl;
    /**
     * The info fields hold dialog 2's text. The result and fallback paths set all six before
     * applyTrackInfo copies them into the layout, and they keep their values until the next
     * result.
     */
    String infoTitle;
    String infoBandName;
    String infoBandSummary;
    String infoBandDetails;
    String infoExtra;
    String infoDescription;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean showingTrackInfo;

    public Audioplayer_1604832072_d7c7903c48() {
        // Gives the base class the PlaylistManager's broadcast actions for loaded, not loaded and
        // expanded, and the layout inflated for dialog 2.
        super(Audioplayer_1604832072_d7c7903c48_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1604832072_d7c7903c48_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1604832072_d7c7903c48_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                R.layout.audioplayer_d7c7903c48_track_info);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1604832072_d7c7903c48_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1604832072_d7c7903c48_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandPlaylist() {
        // The current playlist is replaced by a new one, built from an expander named for this
        // screen, before the service is asked to expand, so getCurrentPlaylist returns this new
        // playlist from here on.
        Audioplayer_1604832072_d7c7903c48_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer_1604832072_d7c7903c48", null).build());
        Intent intent = new Intent(Audioplayer_1604832072_d7c7903c48_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1604832072_d7c7903c48_PlaylistManager.class);
        // The service receives resource IDs, not array contents: this screen's track files,
        // titles, descriptions and track types.
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1604832072_d7c7903c48_track_files);
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1604832072_d7c7903c48_track_titles);
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1604832072_d7c7903c48_track_descriptions);
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1604832072_d7c7903c48_track_types);
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Together with EXTRA_FILENAME, this asks for the expanded playlist to be written to the
        // same file that createLoadIntent reads.
        intent.putExtra(Audioplayer_1604832072_d7c7903c48_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    String failedStreamUrl() {
        // Returns the last address TrackInfoLoadListener stored for code -3 or -1, or null while
        // none has been reported.
        return trackInfoUrl;
    }

    @Override
    TrackInfoLoaderTask.Listener createTrackInfoLoadListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    /**
     * A file's band data is made from its tags.
     */
    @Override
    void handleTrackInfo(AudioItem item, TrackInfoData data) {
        // Null data shows the error toast, and a live stream goes straight to the fallback without
        // fetching details. Both are posted through handler, so they run on its looper rather than
        // on the calling thread. Any other track starts a TrackDetailsTask.
        if (data == null) {
            handler.post(new TrackInfoErrorToast(this));
        } else if (item.trackType.isLiveStream()) {
            handler.post(new TrackInfoFallbackTask(this, item));
        } else {
            TrackDetailsTask task = new TrackDetailsTask(new TrackInfoResultListener(this, item),
                    new TrackInfoFallbackTask(this, item), new TrackInfoErrorToast(this));
            // The running task is kept in the base class's infoTask before it starts.
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    void applyTrackInfo() {
        // With no trackInfoView nothing is written, but the fields keep their values, so a later
        // call can still fill the view.
        if (trackInfoView != null) {
            showInfo(R.id.title_text, infoTitle);
            showInfo(R.id.band_name_text, infoBandName);
            showInfo(R.id.band_summary_text, infoBandSummary);
            showInfo(R.id.band_details_text, infoBandDetails);
            showInfo(R.id.extra_text, infoExtra);
            showInfo(R.id.description_text, infoDescription);
        }
    }

    @Override
    void onTrackInfoDismissed() {
        // Only the flag is cleared; the info fields keep the last track's text.
        showingTrackInfo = false;
    }

    /**
     * Keeps the reported address for status codes -3 and -1 and passes loaded track info on to the player.
     */
    static final class TrackInfoLoadListener implements TrackInfoLoaderTask.Listener {
        final Audioplayer_1604832072_d7c7903c48 outer;
        final AudioItem item;

        /**
         * item is the track the info was requested for; it is passed back unchanged with the loaded
         * data.
         */
        TrackInfoLoadListener(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onStatusChanged(String url, int code) {
            // Other codes leave trackInfoUrl as it was, so the last -3 or -1 address stays until
            // another such code arrives.
            if (code == -3 || code == -1) {
                outer.trackInfoUrl = url;
            }
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfoData trackInfoData) {
            outer.handleTrackInfo(item, trackInfoData);
        }
    }

    /**
     * Sets track info and shows track info dialog. If no band data was found, sets band info to empty strings.
     */
    static final class TrackInfoResultListener implements BandDataListener {
        final Audioplayer_1604832072_d7c7903c48 outer;
        final AudioItem item;

        TrackInfoResultListener(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onBandDataLoaded(BandData bandData) {
            // Both loading indicators are closed first. removeDialog discards dialog 3, so the
            // next showDialog for it builds it anew.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            outer.infoTitle = item.title;
            // With null band data the fields become empty strings rather than null, so applyTrackInfo
            // always receives strings.
            if (bandData != null) {
                outer.infoBandName = bandData.name;
                outer.infoBandSummary = bandData.summary;
                outer.infoBandDetails = bandData.details;
            } else {
                outer.infoBandName = "";
                outer.infoBandSummary = "";
                outer.infoBandDetails = "";
            }
            // The extra field is cleared on every result, so a value from an earlier track is not
            // shown.
            outer.infoExtra = "";
            outer.infoDescription = item.description;
            // The order is fields, view, flag, state refresh, dialog, so refreshTrackInfoState
            // runs with showingTrackInfo already true.
            outer.applyTrackInfo();
            outer.showingTrackInfo = true;
            outer.refreshTrackInfoState();
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog with only title and description. This matches a null band result,
     * except that refreshTrackInfoState runs before showingTrackInfo is set.
     */
    static final class TrackInfoFallbackTask implements Runnable {
        final Audioplayer_1604832072_d7c7903c48 outer;
        final AudioItem item;

        TrackInfoFallbackTask(Audioplayer_1604832072_d7c7903c48 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Serves both as the live-stream path and as TrackDetailsTask's fallback runnable, so
            // it uses only what the item itself carries.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.dismissTrackInfoLoading();
            outer.refreshTrackInfoState();
            outer.infoTitle = item.title;
            outer.infoBandName = "";
            outer.infoBandSummary = "";
            outer.infoBandDetails = "";
            outer.infoExtra = "";
            outer.infoDescription = item.description;
            outer.applyTrackInfo();
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast in place of the track info dialog.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1604832072_d7c7903c48 outer;

        TrackInfoErrorToast(Audioplayer_1604832072_d7c7903c48 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed. The info fields and showingTrackInfo keep their values, so
            // the previous track's text stays for a later applyTrackInfo.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

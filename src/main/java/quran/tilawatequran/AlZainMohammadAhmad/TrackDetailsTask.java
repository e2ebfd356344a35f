/*
 * Reads four metadata tags of a remote audio file on a worker thread. On the main thread it sends
 * the outcome to exactly one target: the failure runnable, the nothing-found runnable, a
 * TrackDetailsListener or a BandDataListener. The constructor used decides which listener is set,
 * and the other stays null. onPostExecute tests the details listener first, so a null
 * detailsListener selects the band branch. The MediaMetadataRetriever exists only inside
 * doInBackground and is released on every path.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's details from the tags of its file on a web server, for the track-info dialog of
 * the Audioplayer screens. On the main thread the details go to the listener; when the file has
 * none of these tags nothingFound runs instead, and when it could not be read failed runs. A band's
 * data is made from the same tags: the artist is the band, the genre its summary and the album the
 * details.
 */
class TrackDetailsTask extends AsyncTask<String, Void, TrackDetails> {

    /**
     * Only the first constructor sets this, and whether it is non-null is what selects the
     * track-details branch.
     */
    private TrackDetailsListener detailsListener;
    /**
     * Only the second constructor sets this, and it is used only when detailsListener is null.
     */
    private BandDataListener bandDataListener;
    private final Runnable nothingFound;
    private final Runnable failed;

    TrackDetailsTask(TrackDetailsListener listener, Runnable nothingFound, Runnable failed) {
        this.detailsListener = listener;
        this.nothingFound = nothingFound;
        this.failed = failed;
    }

    TrackDetailsTask(BandDataListener listener, Runnable nothingFound, Runnable failed) {
        this.bandDataListener = listener;
        this.nothingFound = nothingFound;
        this.failed = failed;
    }

    /**
     * Null when the file could not be read; each field is null when the file lacks its tag.
     */
    @Override
    protected TrackDetails doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over HTTP
            retriever.setDataSource(params[0], new HashMap<String, String>());
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details;
        } catch (RuntimeException e) {
            // The server could not be reached or the file is not one the platform can read
            e.printStackTrace();
            // Null is the value onPostExecute reads as failure. It differs from a TrackDetails
            // whose four fields are all null, which means nothing was found.
            return null;
        } finally {
            // This runs after the return or the catch, so the retriever is freed even when
            // setDataSource throws.
            TrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (details == null) {
            failed.run();
        } else if (details.artist == null && details.album == null && details.genre == null && details.year == null) {
            nothingFound.run();
        } else if (detailsListener != null) {
            detailsListener.onTrackDetails(details);
        } else {
            // BandData has no place for the year, so that tag is dropped on this branch.
            BandData bandData = new BandData();
            bandData.name = details.artist;
            bandData.summary = details.genre;
            bandData.details = details.album;
            bandDataListener.onBandDataLoaded(bandData);
        }
    }
}

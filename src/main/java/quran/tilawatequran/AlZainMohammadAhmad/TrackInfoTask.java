/*
 * Shared base for the track-info lookups. It holds one of two receivers, whichever the constructor
 * set, and offers the retriever helpers that subclasses call from doInBackground. onTagsRead
 * adapts a single tag array to either receiver, so a subclass only has to produce that array or
 * null.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup for the track-info dialog. The screens keep the running lookup under this type and
 * cancel it when the progress dialog is cancelled. A lookup calls back once, on the main thread,
 * and never after it was cancelled.
 *
 * The tag lookups (AssetTrackInfoTask, TrackInfoStreamTask) read a file's embedded tags. A
 * TrackInfoListener gets the tags, each null when the file lacks it or could not be read. A
 * TrackInfoLoaderCallback gets TrackInfoData.empty() for a file that could be read, since a file
 * has no station status to show, and null for one that could not.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file.
     */
    interface TrackInfoListener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Null when the task was built with a callback, and onTagsRead relies on that to pick the
     * receiver.
     */
    TrackInfoListener listener;
    TrackInfoLoaderCallback callback;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    TrackInfoTask(TrackInfoLoaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Title, album, artist and year of the source set on the retriever, in that order.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Order matters: onTagsRead passes the elements by index as title, album, artist and year.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Lets callers release the retriever inside a finally without declaring IOException. A failed
     * release is only logged.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags from readTags, or null when the file could not be read, to the listener or
     * the callback.
     */
    void onTagsRead(String[] tags) {
        if (listener != null) {
            if (tags == null) {
                // A fresh array of four nulls, so the listener gets null for every tag instead of
                // an exception.
                tags = new String[4];
            }
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            // Any array, even one of four nulls, maps to empty(), because a file has no station
            // status to show.
            callback.onTrackInfoLoaded(tags != null ? TrackInfoData.empty() : null);
        }
    }
}

/*
 * Remote counterpart of the tag lookups. It reads title, album, artist and year through readTags
 * on a worker thread, and TrackInfoTask.onTagsRead then chooses between the listener and the
 * callback.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a web server, given its URL.
 */
class TrackInfoStreamTask extends TrackInfoTask<String, String[]> {

    TrackInfoStreamTask(TrackInfoListener listener) {
        super(listener);
    }

    TrackInfoStreamTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over HTTP
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The server could not be reached or the file is not one the platform can read
            e.printStackTrace();
            // Null tells onTagsRead the file could not be read. A listener then gets four null
            // tags, and a callback gets a null result.
            return null;
        } finally {
            // Runs on success and failure alike, so no retriever is left open.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        onTagsRead(tags);
    }
}

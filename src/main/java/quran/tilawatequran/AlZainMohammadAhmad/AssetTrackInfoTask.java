/*
 * Background task that reads a packaged asset's tags with MediaMetadataRetriever and hands them,
 * or null on failure, to the TrackInfoTask callback on the main thread.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packaged in the app's assets, from the descriptor the screen opened.
 * The descriptor is closed when the tags have been read.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    AssetTrackInfoTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because the descriptor can point into a larger file
            // that holds many assets.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file is not one the platform can read
            e.printStackTrace();
            // A null result reaches onTagsRead like any other.
            return null;
        } finally {
            // Done in finally, so the retriever and the descriptor are released whether reading
            // succeeded or threw.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        onTagsRead(tags);
    }
}

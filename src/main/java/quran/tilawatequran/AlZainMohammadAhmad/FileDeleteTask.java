/*
 * Runs java.io.File deletions through an AsyncTask and reports one combined result. onPostExecute
 * calls the Callback on the main thread.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and calls back on the main thread with the result.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * True when every given file is gone afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths) {
            final File file = new File(path);
            // A failed delete counts only while the file still exists, so a path that is already
            // gone counts as deleted. With no paths at all the result is true.
            if(file.delete() == false && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}

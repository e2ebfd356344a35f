/*
 * Downloads a SHOUTcast status page in the background, strips its markup, splits the text into
 * seven values and builds TrackInfoData from them. Every way the lookup can fail sets a code in
 * status before returning null. onPostExecute hands that code and the stream URL to a Listener,
 * when the callback is one, before it hands over the data. streamUrl and status are written on the
 * worker thread and read in onPostExecute, which AsyncTask runs after doInBackground has finished.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the status page of its SHOUTcast server, /7.html on the
 * stream's host and port. The page's body holds seven comma-separated values: current listeners,
 * stream status (1 online, 0 offline), peak listeners, maximum listeners, unique listeners, bitrate
 * and the song title, which may itself hold commas. The callback gets the status, or null when the
 * page could not be fetched or read.
 */
class TrackInfoLoaderTask extends TrackInfoTask<String, TrackInfoData> {

    /**
     * A callback that also hears, just before the result, how the lookup went. The codes:
     * 0 the page was read; -1 the stream's address is not a URL; -2 the page could not be fetched
     * (no connection, or the server answered with an error); -3 the page holds no status values
     * (the server is not a SHOUTcast server). After -1 and -3 a second try at the same address
     * would fail again. url is the stream's address.
     */
    interface Listener extends TrackInfoLoaderCallback {
        void onStatusChanged(String url, int code);
    }

    private String streamUrl;
    /**
     * Stays 0, the success code, unless a failure path overwrites it.
     */
    private int status;

    TrackInfoLoaderTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfoData doInBackground(String... params) {
        streamUrl = params[0];
        URL page;
        try {
            // Resolving an absolute path against the stream URL keeps its scheme, host and port
            // and replaces any path. A stream at a host's /live therefore queries that host's
            // /7.html.
            page = new URL(new URL(streamUrl), "/7.html");
        } catch (MalformedURLException e) {
            status = -1;
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection)page.openConnection();
            // A SHOUTcast server sends its audio instead of the page unless the client names a
            // browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined with no separator between them, so values split across lines
                // are glued back together.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    body.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // HttpURLConnection throws IOException from getInputStream for an error status, so
            // HTTP errors also land here with code -2.
            status = -2;
            return null;
        }
        // The values are the page's text, once the HTML tags around them are dropped
        String[] values = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Both fewer than seven values and a value that does not parse fall through to code
            // -3.
            if (values.length == 7) {
                return new TrackInfoData(values);
            }
        } catch (NumberFormatException e) {
            // Not a status page
        }
        status = -3;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfoData data) {
        // The code goes out before onTrackInfoLoaded, so a listener already knows how the lookup
        // ended when the data arrives.
        if (callback instanceof Listener) {
            ((Listener)callback).onStatusChanged(streamUrl, status);
        }
        callback.onTrackInfoLoaded(data);
    }
}

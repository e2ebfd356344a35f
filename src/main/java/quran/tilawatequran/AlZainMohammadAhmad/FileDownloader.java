/*
 * As an IntentService, it queues download requests and handles them one after another on a single
 * worker thread, while cancel requests are recorded at once on the main thread. onStartCommand
 * writes cancel times into cancelTimes, and download reads them through isCancelled between
 * blocks; that map is the only state the two threads share. Every outcome goes out through result
 * or broadcastError, which copy the request's extras so receivers can match a broadcast to its
 * request.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP to a local path, one request at a time on the worker thread. A
 * request has no action; FROM_URI and TO_PATH name the source and the target. The results are
 * local broadcasts DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, and each one
 * carries all the extras of its request, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
 * come back to AudioCacheService.
 */
public class FileDownloader extends IntentService {
    /**
     * The only action. An intent with any other non-null action is queued but never downloads. A
     * cancel carries FROM_URI and, optionally, TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.action.CANCEL";
    private static final String BROADCAST_BASE = "quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name such as FROM_URI, so senders and receivers must build
     * them the same way.
     */
    private static final String EXTRA_BASE = "quran.tilawatequran.AlZainMohammadAhmad.extra.";

    /**
     * Time of the last cancel request for each URI. A download is cancelled when a cancel for its
     * URI is not older than its own request (TIMESTAMP), so a later request for the same URI is
     * not touched by an earlier cancel.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread right away, while
     * onHandleIntent would only see it after the running download. The download checks for it
     * before writing each block it reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops any download of that
            // URI requested up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA_BASE + "FROM_URI"),
                    intent.getLongExtra(EXTRA_BASE + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null && intent.getAction() == null) {
            download(intent);
        }
        // A cancel reaches this point too, and does nothing here.
    }

    private boolean isCancelled(String uri, long requestTime) {
        final Long cancelTime = cancelTimes.get(uri);
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1200, since 1200 >=
        // 1000. A new request stamped 1500 for the same URI is not. Equal times count as
        // cancelled.
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Refuses an existing target unless OVERWRITE is set, an answer other than 200 and a content
     * type listed in UNACCEPTABLE_MIME_TYPES (compared without parameters such as a charset). A
     * cancelled or failed download leaves no file behind.
     */
    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA_BASE + "FROM_URI");
        final File file = new File(request.getStringExtra(EXTRA_BASE + "TO_PATH"));
        // Without TIMESTAMP the request time is 0, so any recorded cancel for the URI stops it.
        final long requestTime = request.getLongExtra(EXTRA_BASE + "TIMESTAMP", 0);
        final ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES");

        // Checked before DOWNLOADING is sent, so a refused target gets only an ERROR broadcast and
        // the existing file is kept.
        if(file.exists() && request.getBooleanExtra(EXTRA_BASE + "OVERWRITE", false) == false) {
            broadcastError(request, getString(R.string.error_file_exists, file.getName()));
            return;
        }

        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String acceptHeader = request.getStringExtra(EXTRA_BASE + "ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            final int responseCode = connection.getResponseCode();
            // Anything but 200 is refused, 206 and other 2xx codes included. The error names the
            // code and the server's message.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.error_download_http, responseCode, connection.getResponseMessage()));
                return;
            }
            final String contentType = connection.getContentType();
            if(contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(request, getString(R.string.error_download_mime_type, contentType));
                return;
            }

            // -1 when the server does not give the length.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                    // The check comes before the write, so on cancel the block just read is
                    // dropped and the file is deleted below.
                    cancelled = isCancelled(uri, requestTime);
                    if(cancelled)
                        break;
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // At most two PROGRESS broadcasts a second; the first block always sends one.
                    final long now = System.currentTimeMillis();
                    // Example: with blocks read at 0, 300 and 700 ms, broadcasts go out at 0 and
                    // 700. The last block forces no PROGRESS; DOWNLOADED follows instead.
                    if(now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        final Intent progressIntent = result(request, "PROGRESS");
                        // PROGRESS_BYTES counts bytes written so far. TOTAL_BYTES may be -1, so a
                        // receiver must check it before working out a percentage.
                        progressIntent.putExtra(EXTRA_BASE + "PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra(EXTRA_BASE + "TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // Both streams are closed whether the loop ends, breaks on cancel or throws.
                out.close();
                in.close();
            }

            if(cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            }
            else {
                broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
            }
        } catch(IOException e) {
            // Any IOException from connecting, reading or writing removes the target file before
            // the error is reported. The message falls back to the exception's toString when it
            // has none.
            file.delete();
            broadcastError(request, getString(R.string.error_download_failed,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // disconnect runs on every exit, including the early returns for refused responses.
            if(connection != null)
                connection.disconnect();
        }
    }

    /**
     * A result broadcast with CATEGORY_DEFAULT and all the extras of the request.
     */
    private static Intent result(Intent request, String name) {
        final Intent broadcastIntent = new Intent(BROADCAST_BASE + name);
        // An IntentFilter matches only intents whose categories it lists, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so FROM_URI, TO_PATH and TIMESTAMP reach every receiver
        // along with the caller's own extras.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcastError(Intent request, String message) {
        final Intent broadcastIntent = result(request, "ERROR");
        broadcastIntent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

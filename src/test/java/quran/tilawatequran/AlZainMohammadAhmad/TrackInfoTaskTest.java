/*
 * These Robolectric tests run the app's track-info AsyncTasks against local HTTP servers and a
 * shadowed MediaMetadataRetriever. Every callback the tasks make is appended to one list, and each
 * test then asserts on that list's exact order and contents. Each test starts a task with execute
 * and waits through finish, so the callbacks have run before the assertions. The stub web server
 * is started once, before any test, and shared by them all.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Same host and port as StubWebServer.PORT, so this address only answers once startServer has
     * run.
     */
    private static final String STREAM = "http://localhost:8089/stream";

    /** Every call a listener got, in order: status codes as Integer, then the data. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Each status change adds two entries, the URL and then the code, while a load adds one entry,
     * which may be null. So a full run of TrackInfoLoaderTask adds three entries.
     */
    private final TrackInfoLoaderTask.Listener listener = new TrackInfoLoaderTask.Listener() {
        @Override
        public void onStatusChanged(String url, int code) {
            calls.add(url);
            calls.add(code);
        }

        @Override
        public void onTrackInfoLoaded(TrackInfoData data) {
            calls.add(data);
        }
    };

    /**
     * StubWebServer.start returns early if a server is already running, so test classes that share
     * a JVM don't fight over port 8089.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubWebServer.start();
    }

    /** Runs the task's background part and then the main looper until the task has finished. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The loop runs at most 1000 rounds of 10 ms, about ten seconds. Sleeping gives the
        // background thread time to work, and idling the main looper runs the result or cancel
        // callbacks it posted there. The assert that follows fails the test rather than letting it
        // hang.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageGivesEachField() throws Exception {
        TrackInfoLoaderTask task = new TrackInfoLoaderTask(listener);
        task.execute(STREAM);
        finish(task);

        assertEquals(STREAM, calls.get(0));
        // Code 0 marks a status page that was read.
        assertEquals(0, calls.get(1));
        TrackInfoData data = (TrackInfoData)calls.get(2);
        assertEquals(3, data.currentListeners);
        assertEquals(1, data.online);
        assertEquals(12, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(2, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Surah Al-Mulk, verses 1-5", data.getSongTitle());
    }

    /**
     * Each failure gives null, with the code that tells whether the address is worth another try
     * (-2: nothing answered) or not (-1: not a URL, -3: the page holds no status).
     */
    @Test
    public void pageThatCannotBeReadGivesNullAndItsCode() throws Exception {
        // Port 0 lets the system pick a free port. The server answers 200 with HTML that holds no
        // status fields, which gives the -3 case.
        HttpServer notShoutcast = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notShoutcast.createContext("/", exchange -> {
            byte[] body = "<html><body>It works</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        notShoutcast.start();
        String other = "http://localhost:" + notShoutcast.getAddress().getPort() + "/stream";
        try {
            // The three URLs come in the order of the expected list below: an unparseable string
            // (-1), port 1 where nothing listens (-2), and the HTML server (-3). Each one gets a
            // new task, because an AsyncTask can only be executed once.
            for (String url : new String[] {"not a url", "http://localhost:1/stream", other}) {
                TrackInfoLoaderTask task = new TrackInfoLoaderTask(listener);
                task.execute(url);
                finish(task);
            }
        } finally {
            // Stopping in finally frees the port even when finish fails for one of the tasks.
            notShoutcast.stop(0);
        }

        // Each failure adds its URL, its code and then null, so the list holds nine entries for
        // the three runs.
        assertEquals(Arrays.asList("not a url", -1, null, "http://localhost:1/stream", -2, null, other, -3, null), calls);
    }

    /**
     * The asset's tags reach the screen's listener in its order (title, album, artist, year).
     */
    @Test
    public void tagsOfAnAssetArriveInTheListener() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio340858/playlist_0/al_fatiha.wav");
        // The DataSource is built from the same descriptor, offset and length that the task will
        // receive, so the shadow's lookup finds the metadata added below.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Surah Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Surahs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Zain Mohammad Ahmad");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        final List<String> tags = new ArrayList<>();

        // The tags are added in the order of the callback's arguments, so the assertion checks
        // that order as well as the values.
        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoTask.TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                tags.add(title);
                tags.add(album);
                tags.add(artist);
                tags.add(year);
            }
        });
        task.execute(descriptor);
        finish(task);

        assertArrayEquals(new String[] {"Surah Al-Fatiha", "Short Surahs", "Al Zain Mohammad Ahmad", "2020"}, tags.toArray());
    }

    /**
     * Handed the podcast screen's callback, a remote file that can be read gives empty(), one that
     * can't gives null.
     */
    @Test
    public void remoteFileGivesEmptyOrNullToTheCallback() throws Exception {
        String file = "http://localhost:8089/audio/al_ikhlas.flac";
        String missing = "http://localhost:8089/audio/missing.flac";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Surah Al-Ikhlas");
        // For the missing file, setting the data source throws, and the task is expected to report
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());

        for (String url : new String[] {file, missing}) {
            // The test expects TrackInfoStreamTask to make no status calls, so index 0 and index 1
            // hold the two results in the order the URLs run.
            TrackInfoStreamTask task = new TrackInfoStreamTask(listener);
            task.execute(url);
            finish(task);
        }

        // assertSame requires empty() to return one shared instance. A readable file gives that
        // instance even though a title tag was registered for it.
        assertSame(TrackInfoData.empty(), calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        TrackInfoLoaderTask task = new TrackInfoLoaderTask(listener);
        task.execute(STREAM);
        // Cancelling straight after execute means neither callback may fire, not even a status
        // change. finish still waits, because the task reaches FINISHED after cancellation too.
        task.cancel(true);
        finish(task);

        assertTrue(calls.isEmpty());
    }
}

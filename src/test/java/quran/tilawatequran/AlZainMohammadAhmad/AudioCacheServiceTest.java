/*
 * Tests AudioCacheService's download, load, save, delete, cancel and merge paths against the stub
 * web server. Each test creates the service through Robolectric, then runs by hand every helper
 * service it asked to start, in start order. Results are observed through the local broadcasts it
 * sends, which are collected in received, and through its state queries and the files on disk.
 * setUp clears the static registry of cache maps, and tearDown destroys every service built, so no
 * test sees another's state.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import quran.tilawatequran.AlZainMohammadAhmad.CacheItem.CacheState;

/**
 * Drives AudioCacheService as the podcast screens do. The helper services it starts (downloader,
 * loader, saver, updater) are run in the order it started them, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys that the broadcasts carry.
     */
    private static final String EXTRA = "quran.tilawatequran.AlZainMohammadAhmad.extra.";
    private static final String CACHE_FILE = "Podcast32899_cache.dat";
    private static final String SHARED_FILE = "audio_cache.dat";
    /**
     * A second index file, used to move the selection away from CACHE_FILE while a download waits.
     */
    private static final String OTHER_FILE = "Audio340858_cache.dat";
    private static final String EPISODE = "http://localhost:8089/audio/episode_1.wav";

    /**
     * Every broadcast of the test in arrival order; the lookup helpers return the first match.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service built, kept so that tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        StubWebServer.start();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // File deletes run at once; their callback still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry of maps is static, so it would carry one test's maps into the next.
        for (String name : new String[] {CACHE_FILE, SHARED_FILE, OTHER_FILE}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds all of its categories, so DEFAULT is listed
        // to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Actions are a shared prefix plus a name, and the helpers below match only the name at
        // the end.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private AudioCacheService start() {
        // Only create is run; onStartCommand is never called, and the tests call the service's
        // methods directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private Intent nextStarted() {
        // Pops the oldest intent passed to startService, or null when the queue is empty.
        return shadowOf((Application) context).getNextStartedService();
    }

    private void run(Intent intent) {
        // Each helper is built with its intent and handles it on the test thread, so its work is
        // done before idle delivers what it posted.
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        } else {
            fail("unexpected service " + name);
        }
        // Lets the main looper deliver the broadcasts and callbacks the helper posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runStartedServices() {
        // The queue is read again after every run, so helpers started by a helper also run, until
        // nothing is left.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            run(intent);
        }
    }

    private Intent broadcast(String name) {
        for (Intent intent : received) {
            // Matching the end of the action means the prefix need not be spelled out here.
            if (intent.getAction().endsWith("broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " broadcast");
    }

    private String errorMessage(String uri) {
        for (Intent intent : received) {
            // Matches both the action and the source URI, so two failing downloads in one test can
            // be told apart.
            if (intent.getAction().endsWith("broadcast.ERROR") && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                return intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }
        throw new AssertionError("no ERROR broadcast for " + uri);
    }

    /**
     * A service with the podcast screen's cache file selected (its index file is not there yet)
     * and the download of the given URI run to its end.
     */
    private AudioCacheService downloaded(String uri) {
        AudioCacheService service = start();
        // runStartedServices runs whatever selectCache started, so the index is settled before the
        // download begins.
        service.selectCache(CACHE_FILE);
        runStartedServices();
        // true means the service accepted the request.
        assertTrue(service.download(uri, false));
        // Runs the downloader and then whatever it leads to, which includes the saver, as the
        // SAVED broadcast shows.
        runStartedServices();
        return service;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAndTheIndexSaved() throws Exception {
        AudioCacheService service = downloaded(EPISODE);

        assertEquals(EPISODE, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheState.DOWNLOADED, service.getState(EPISODE));
        assertTrue(service.hasFile(EPISODE));
        // The cached bytes must equal the stub server's file, read relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/episode_1.wav").toPath()),
                Files.readAllBytes(new File(service.getPath(EPISODE)).toPath()));
        assertEquals(CACHE_FILE, broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath(CACHE_FILE).exists());
        // The last download to end takes the "Downloading" notification down.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A new process has no maps, so the new service reads the index file. A file found in the
     * cache is reported at once: nothing is downloaded and no notification goes up.
     */
    @Test
    public void savedIndexLoadsBackInANewService() {
        String path = downloaded(EPISODE).getPath(EPISODE);
        // Dropping the registered map leaves the next service only the index file to read from.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);

        AudioCacheService service = start();
        service.selectCache(CACHE_FILE);
        runStartedServices();

        assertEquals(CACHE_FILE, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheState.DOWNLOADED, service.getState(EPISODE));
        assertTrue(service.hasFile(EPISODE));
        assertEquals(path, service.getPath(EPISODE));

        // A request for a cached file is still accepted, but it is answered with ALREADY_IN_CACHE
        // once the looper runs, and no downloader is started.
        assertTrue(service.download(EPISODE, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(nextStarted());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void missingFileAndWebPageEndInErrorWithTheMessage() {
        String missing = "http://localhost:8089/audio/missing.wav";
        String page = "http://localhost:8089/page.html";
        // missing.wav goes through downloaded(), and the page goes through a second download on
        // the same service.
        AudioCacheService service = downloaded(missing);
        service.download(page, false);
        runStartedServices();

        assertEquals(CacheState.ERROR, service.getState(missing));
        // The message carries the HTTP status for the missing file and the content type for the
        // web page.
        assertTrue(errorMessage(missing), errorMessage(missing).contains("404"));
        assertEquals(CacheState.ERROR, service.getState(page));
        assertTrue(errorMessage(page), errorMessage(page).contains("text/html"));
        // The rejected page leaves no partial file behind.
        assertFalse(new File(service.getPath(page)).exists());
        // A failed item is no longer pending, which lets the foreground notification come down.
        assertFalse(service.isPending(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The cancel reaches the downloader while it holds the download; the transfer sees it at its
     * first block and removes the part written.
     */
    @Test
    public void cancelDuringADownloadEndsCancelledWithoutAFile() {
        AudioCacheService service = start();
        service.selectCache(CACHE_FILE);
        runStartedServices();
        service.download(EPISODE, false);
        // Taken off the queue but not run, so the download is held while the cancel is sent.
        Intent download = nextStarted();
        service.cancelDownload(EPISODE);
        Intent cancel = nextStarted();

        // The cancel goes through onStartCommand, which the downloader sees before it handles the
        // queued download; that order lets the transfer find the cancel at its first block.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getState(EPISODE));
        assertFalse(new File(service.getPath(EPISODE)).exists());
        assertFalse(service.isPending(EPISODE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteOfADownloadedFileResetsTheItemAndBroadcastsDeleted() {
        AudioCacheService service = downloaded(EPISODE);
        String path = service.getPath(EPISODE);

        // The delete runs at once on the overridden executor, and idle delivers its callback and
        // the DELETED broadcast.
        assertTrue(service.deleteCachedFile(EPISODE));
        shadowOf(Looper.getMainLooper()).idle();

        Intent deleted = broadcast("DELETED");
        assertEquals(EPISODE, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(EPISODE));
        // The item becomes READY rather than vanishing, so it stays known after its file is gone.
        assertEquals(CacheState.READY, service.getState(EPISODE));
    }

    /**
     * A download that ends after the screen switched to another cache file goes to the updater,
     * which records it in the file it was asked for.
     */
    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnIndexFile() throws Exception {
        AudioCacheService service = start();
        service.selectCache(CACHE_FILE);
        runStartedServices();
        service.download(EPISODE, false);
        Intent download = nextStarted();
        // The selection switches while the download intent is still held by the test.
        service.selectCache(OTHER_FILE);
        runStartedServices();

        // The download finishes only now, after the switch, so its result has to go to the
        // updater.
        run(download);
        runStartedServices();

        assertEquals(EPISODE, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The selected map now belongs to OTHER_FILE, which never had the episode.
        assertFalse(service.isCached(EPISODE));
        // A separate map loaded from CACHE_FILE shows what the updater wrote there.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.load(context, CACHE_FILE);
        assertEquals(CacheState.DOWNLOADED, saved.getState(EPISODE));
        assertTrue(new File(saved.getPath(EPISODE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The screens' sequence on connecting: the shared index is merged into the selected file,
     * then deleted and never looked for again.
     */
    @Test
    public void sharedIndexIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A progress value set here, so that the merge can be seen later in getProgress.
        shared.setProgress(EPISODE, 42000);
        shared.save(context, SHARED_FILE);

        AudioCacheService service = start();
        // The merge is requested before selectCache, the order the screens use when they connect.
        service.loadAndMerge(SHARED_FILE);
        service.selectCache(CACHE_FILE);
        runStartedServices();

        assertEquals(SHARED_FILE, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(42000, service.getProgress(EPISODE));
        assertFalse(context.getFileStreamPath(SHARED_FILE).exists());
        // The check is on the start queue: the second call starts no loader.
        service.loadAndMerge(SHARED_FILE);
        assertNull(nextStarted());
    }
}

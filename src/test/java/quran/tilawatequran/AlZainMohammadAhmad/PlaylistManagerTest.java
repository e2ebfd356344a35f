/*
 * Drives the playlist manager services through their load, cancel and expand intents, then checks
 * what they broadcast locally and what they leave in their static playlist slot. Each test builds
 * a request with load or expand and runs it at once through handle, so the service's work and the
 * main looper have both finished before anything is asserted. The receiver registered in listen
 * collects the broadcasts in arrival order. Playlist files live in the application's private files
 * directory, written either by saved or by the expand path, and StubWebServer is started once for
 * the whole class to answer remote rows.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix for the Audio340858 manager; an action or broadcast name is appended to it, as
     * in PREFIX + "action.LOAD" or PREFIX + "broadcast.ERROR".
     */
    private static final String PREFIX = "quran.tilawatequran.AlZainMohammadAhmad.Audio340858.PlaylistManager.";
    /**
     * Prefix of every extra key, used both on the request intents and on the broadcasts that are
     * read back.
     */
    private static final String EXTRA = "quran.tilawatequran.AlZainMohammadAhmad.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, held as a long so that products such as 25 * HOUR (90,000,000)
     * stay exact when subtracted from currentTimeMillis.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Broadcasts in the order the receiver got them; broadcast(index, name) reads them by
     * position, so each test relies on the service sending them in a fixed sequence. It is an
     * instance field, so every test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        StubWebServer.start();
    }

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // Every action is listed explicitly: the five broadcast names under each of the two
        // manager prefixes, ten actions in all. The default category is added so that broadcasts
        // carrying it still match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {PREFIX, "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832058_2ae2c1fce7.PlaylistManager."}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // Every matching local broadcast is appended to received as it arrives; delivery happens
        // while the main looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Creates the service with the intent and calls onHandleIntent directly on the test thread
     * instead of on IntentService's worker, so the work is done when the call returns. Idling the
     * main looper afterwards delivers the local broadcasts that were posted during it.
     */
    private void handle(Intent intent) {
        Robolectric.buildService(Audio340858_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the broadcast at the given arrival position and fails, with the action as the
     * message, unless that action ends with "broadcast." plus the name. An index past the end
     * throws IndexOutOfBoundsException, which also fails the test.
     */
    private Intent broadcast(int index, String name) {
        Intent intent = received.get(index);
        assertTrue(intent.getAction(), intent.getAction().endsWith("broadcast." + name));
        return intent;
    }

    /**
     * A load request for a file in the app's private storage; callers add MAX_AGE_MILLISECS only
     * when the file's age matters.
     */
    private static Intent load(String filename) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Builds an expand request for the manager that owns the given prefix, pointing at the four
     * Audio340858 track arrays. FILENAME and SAVE_AFTER_EXPANDING move together: a null filename
     * asks for no save, while a name such as "expanded.json" asks for one.
     */
    private static Intent expand(String prefix, String filename) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio340858_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio340858_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio340858_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio340858_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    /**
     * Writes a one-track playlist with the id "saved" to the named file and returns it, so a test
     * can compare what the manager loads with what was stored. The expander takes parallel arrays
     * holding one entry per track.
     */
    private Playlist saved(String filename) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Audio340858/playlist_0")
                .expand(new String[] {"al_fatiha.wav"}, new String[] {"Surah Al-Fatiha"},
                        new String[] {"The Opening"}, new String[] {"ASSET"})
                .build();
        new Playlist.PlaylistStore(playlist).save(context, filename);
        return playlist;
    }

    @Test
    public void loadOfFreshFileBroadcastsTheList() throws Exception {
        Playlist playlist = saved("fresh.json");

        // The file was written moments ago, so its age is far under the 24-hour limit and the
        // status must come out as FRESH.
        handle(load("fresh.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * HOUR));

        assertEquals("saved", broadcast(0, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Only the first track is compared because the saved list has just one.
        assertEquals(playlist.getItem(0), Audio340858_PlaylistManager.getLoadedPlaylist().getItem(0));
        assertEquals(PlaylistStatus.FRESH, Audio340858_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        saved("stale.json");
        // Backdates the file by 25 hours, one hour past the 24-hour limit given to the load below.
        // The assertion guards against setLastModified silently not taking effect, which would
        // leave the file fresh.
        assertTrue(context.getFileStreamPath("stale.json").setLastModified(System.currentTimeMillis() - 25 * HOUR));
        // Text that exists but is not a playlist, so reading it has to fail rather than find
        // nothing.
        try (FileOutputStream out = context.openFileOutput("unreadable.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        handle(load("stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * HOUR));
        handle(load("missing.json"));
        handle(load("unreadable.json"));

        // The three loads were handled in order, so broadcasts 0, 1 and 2 belong to the stale,
        // missing and unreadable files respectively.
        assertEquals("STALE", broadcast(0, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcast(1, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcast(2, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio340858_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void emptyFileNameIsAnError() {
        // An empty name is reported through the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        handle(load(""));

        assertEquals("ERROR_LOADING", broadcast(0, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelOutranksALoad() throws Exception {
        saved("cancelled.json");
        Intent load = load("cancelled.json");
        Audio340858_PlaylistManager manager = Robolectric.buildService(Audio340858_PlaylistManager.class, load).create().get();

        // The cancel arrives through onStartCommand before the waiting load is handled, as it
        // would while the load sits in the queue. The handled load is then expected to report
        // CANCELLED_LOADING instead of loading the file.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CANCELLED_LOADING", broadcast(0, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * The remote playlist row is fetched from the stub web server and replaced by its two tracks;
     * the saved file reads back whole.
     */
    @Test
    public void expandFetchesRemotePlaylistAndSavesIt() throws Exception {
        // The base list has no tracks of its own; its language is set so that the round trip
        // through the saved file can be checked.
        Playlist base = new Playlist.PlaylistExpander("Audio340858", "Audio340858/playlist_0").build();
        base.language = "ar";
        Audio340858_PlaylistManager.setLoadedPlaylist(base);

        // A filename is given, so expanding also saves, and PLAYLIST_EXPANDED is followed by
        // PLAYLIST_SAVED at index 1.
        handle(expand(PREFIX, "expanded.json"));

        assertEquals("Audio340858", broadcast(0, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcast(1, "PLAYLIST_SAVED");
        Playlist expanded = Audio340858_PlaylistManager.getLoadedPlaylist();
        // Five items: index 3 is a track read from the remote M3U list, and index 2 is a live
        // stream.
        assertEquals(5, expanded.size());
        AudioItem fromM3u = expanded.getItem(3);
        assertEquals("Surah Al-Falaq", fromM3u.title);
        assertEquals("http://localhost:8089/audio/al_falaq.wav", fromM3u.uri);
        assertEquals(AudioItem.TrackType.REMOTE, fromM3u.trackType);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(2).trackType);

        // Reads the file just written back into the loaded slot, replacing the expanded list held
        // in memory.
        handle(load("expanded.json"));
        Playlist loaded = Audio340858_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio340858/playlist_0", loaded.folder);
        assertEquals("ar", loaded.language);
        assertEquals(4, loaded.trackTypes.length);
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i), loaded.getItem(i));
        }
    }

    @Test
    public void expandOfPodcastFeedGivesItsEpisodes() {
        // The Audio340858 manager's slot gets a list with the id Podcast32899 and no folder. The
        // intent then overrides all four resource extras with the Podcast32899 arrays, so the feed
        // rows are expanded instead of the Audio340858 ones.
        Audio340858_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Podcast32899", null).build());
        Intent intent = expand(PREFIX, null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast32899_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast32899_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast32899_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast32899_track_types);

        handle(intent);

        broadcast(0, "PLAYLIST_EXPANDED");
        Playlist episodes = Audio340858_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, episodes.size());
        AudioItem first = episodes.getItem(0);
        assertEquals("Episode 1: Surah Al-Mulk", first.title);
        assertEquals("Recitation of Surah Al-Mulk.", first.description);
        assertEquals("http://localhost:8089/audio/episode_1.wav", first.uri);
        assertEquals("Fri, 04 Dec 2026 10:00:00 GMT", first.dateText);
        assertEquals(1, first.durationSeconds);
        assertEquals("http://localhost:8089/cover.png", first.imageUrl);
        // The feed gives an image to the first episode only, so the second has none.
        assertNull(episodes.getItem(1).imageUrl);
    }

    /**
     * Each manager hands the service that plays its list the expanded tracks, as the screen starts
     * the manager.
     */
    @Test
    public void expandHandsThePlayingServiceTheExpandedList() throws Exception {
        String base = "quran.tilawatequran.AlZainMohammadAhmad.";
        // The host answers the screens' binds and runs the started services; it is destroyed in
        // finally so that its receivers hear nothing from later tests.
        ServiceHost host = new ServiceHost();
        try {
            // Each call uses a manager class with its own action prefix and its own static setter,
            // because each manager keeps its list in a differently named slot.
            expandWhilePlaying(host, Audio340858_PlaylistManager.class, PREFIX, Audio340858_PlaylistManager::setLoadedPlaylist);
            expandWhilePlaying(host, Podcast32899_PlaylistManager.class, base + "Podcast32899.PlaylistManager.", Podcast32899_PlaylistManager::setPlaylist);
            expandWhilePlaying(host, Audioplayer_1604832038_ba7b569a42_PlaylistManager.class, base + "Audioplayer_1604832038_ba7b569a42.PlaylistManager.",
                    Audioplayer_1604832038_ba7b569a42_PlaylistManager::setCurrentPlaylist);
            expandWhilePlaying(host, Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class, base + "Audioplayer_1604832058_2ae2c1fce7.PlaylistManager.",
                    Audioplayer_1604832058_2ae2c1fce7_PlaylistManager::setCurrentPlaylist);
            expandWhilePlaying(host, Audioplayer_1604832072_d7c7903c48_PlaylistManager.class, base + "Audioplayer_1604832072_d7c7903c48.PlaylistManager.",
                    Audioplayer_1604832072_d7c7903c48_PlaylistManager::setCurrentPlaylist);
            expandWhilePlaying(host, Audioplayer_1604832090_dba5d2f489_PlaylistManager.class, base + "Audioplayer_1604832090_dba5d2f489.PlaylistManager.",
                    Audioplayer_1604832090_dba5d2f489_PlaylistManager::setCurrentPlaylist);
        } finally {
            host.destroy();
        }
    }

    /**
     * Puts the same empty list into the manager's slot and into AudioService, then starts the
     * expand through the context and lets the host run it. The new list can reach AudioService
     * only through what the manager does after expanding, so a size of five shows the service
     * received the expanded list. The manager's simple name serves both as the list id and as the
     * assertion message.
     */
    private void expandWhilePlaying(ServiceHost host, Class<?> manager, String prefix, Consumer<Playlist> setPlaylist) throws Exception {
        Playlist playing = new Playlist.PlaylistExpander(manager.getSimpleName(), "Audio340858/playlist_0").build();
        setPlaylist.accept(playing);
        host.audioService.setPlaylist(playing);

        context.startService(expand(prefix, null).setClass(context, manager));
        host.runStartedServices();

        assertEquals(manager.getSimpleName(), 5, host.audioService.getPlaylist().size());
    }

    /**
     * A manager whose expander was given the title keeps both title and folder.
     */
    @Test
    public void expandKeepsTitleAndFolderOfTheBaseList() {
        String prefix = "quran.tilawatequran.AlZainMohammadAhmad.Audioplayer_1604832058_2ae2c1fce7.PlaylistManager.";
        Playlist base = new Playlist.PlaylistExpander("2ae", "Audio340858/playlist_0").build();
        // The title is set after build, and the test expects the expanded list to carry it over.
        base.title = "Recitations";
        Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.setCurrentPlaylist(base);
        Intent intent = expand(prefix, null);

        // Runs the request the same way handle does, but with this manager class, since handle
        // always builds Audio340858_PlaylistManager.
        Robolectric.buildService(Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        broadcast(0, "PLAYLIST_EXPANDED");
        Playlist expanded = Audioplayer_1604832058_2ae2c1fce7_PlaylistManager.getCurrentPlaylist();
        assertEquals("Recitations", expanded.title);
        assertEquals("Audio340858/playlist_0", expanded.folder);
    }
}

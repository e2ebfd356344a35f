/*
 * Runs the podcast list, episode and settings screens end to end under Robolectric. setUp clears
 * static state left over from earlier tests, gives both episode addresses fixed media info, makes
 * AsyncTasks run inline, and records the podcast manager's local broadcasts by their bare names.
 * show builds a screen through its whole start-up and then lets ServiceHost run every service it
 * started, so the manager's load or expand and the work of the audio and cache services are
 * finished before a test looks. Every screen opened is kept in screens and ended, together with
 * the host, in tearDown.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast list and episode screens as a user drives them, with the stub web server serving
 * the feed and ServiceHost running the services the screens start and bind.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast32899Test {
    /**
     * Prefix of the podcast manager's broadcast actions; the receiver strips it off, so
     * managerBroadcasts holds bare names such as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "quran.tilawatequran.AlZainMohammadAhmad.Podcast32899.PlaylistManager.broadcast.";
    private static final String EPISODE_1 = "http://localhost:8089/audio/episode_1.wav";
    private static final String EPISODE_2 = "http://localhost:8089/audio/episode_2.wav";
    /**
     * Row titles as they are expected to appear, with episode 1 first.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode 1: Surah Al-Mulk", "Episode 2: Surah Ya-Sin");

    private final List<String> managerBroadcasts = new ArrayList<>();
    /**
     * Every screen opened through show, kept so that tearDown can end each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cutting at MANAGER's length drops the prefix; the filter only admits actions that
            // begin with it, so the cut always falls within the string.
            managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private Context context;
    private ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        StubWebServer.start();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static state outlives a test: the manager's playlist slot and the registry of cache maps.
        Podcast32899_PlaylistManager.setPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast32899_cache.dat", null);
        // AsyncTasks run on the calling thread, so background work started by the screens and
        // services is finished when the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The episodes play for a minute, so no track ends while a test runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // A new host for every test, created after the static state above has been cleared and the
        // receiver registered.
        host = new ServiceHost();
    }

    /**
     * Screens and services are ended, so their receivers do not hear the next test's broadcasts.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy, in the order Android uses.
            screen.pause().stop().destroy();
        }
        host.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * setup takes the screen through create, start, resume and visible; the host then runs the
     * services the screen started, so a list screen has finished its load or expand before this
     * returns.
     */
    private <T extends Activity> T show(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        host.runStartedServices();
        return screen.get();
    }

    private Podcast32899 showList() throws Exception {
        return show(Podcast32899.class, null);
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Reads titles from the rows currently laid out as child views, in screen order, rather
        // than from the adapter.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row and opens the screen it starts.
     */
    private Podcast32899_Episode openEpisode(Podcast32899 screen, int row) throws Exception {
        // The click starts the episode screen, but Robolectric only records the intent instead of
        // opening it, so show builds that screen from the recorded intent.
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        return show(Podcast32899_Episode.class, shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Long-presses the row and picks the entry from the context menu that pops up.
     */
    private void choose(Podcast32899 screen, int row, String entry) throws Exception {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // Idling the looper lets the long click's dialog be created before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getItem(i).toString());
        }
        // When the entry is missing, the failure message lists the entries the menu actually
        // offered.
        assertTrue(titles.toString(), titles.contains(entry));
        // clickOnItem takes a position, which is found here by the entry's title.
        shadowOf(menu).clickOnItem(titles.indexOf(entry));
        // The chosen entry may start AudioService or AudioCacheService; running them here makes
        // the effect visible to the caller.
        host.runStartedServices();
    }

    /**
     * The refresh entry of the toolbar, which turns into a spinner while the feed is expanded.
     */
    private static MenuItem refreshItem(Activity screen) {
        // The first Toolbar found in the window's view tree is used, and the refresh item is
        // looked up in its menu.
        return find(screen.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.refresh);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null when there is none. For a view that is not a ViewGroup, the instanceof test in the loop
     * condition ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first start expands the feed and saves it; the next start of the screen reads the saved
     * list and fetches nothing.
     */
    @Test
    public void listShowsFeedEpisodesAndReloadsTheSavedPlaylist() throws Exception {
        assertEquals(EPISODES, rows(showList()));
        // Nothing has been saved on first start, so the manager reports NOT_LOADED, then expands
        // the feed and saves it.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());

        // The first screen is removed from screens so tearDown does not destroy it a second time;
        // services it starts while ending are run.
        screens.remove(0).pause().stop().destroy();
        host.runStartedServices();
        // Emptying the manager's static slot forces the second screen to read the saved file
        // instead of reusing the list held in memory.
        Podcast32899_PlaylistManager.setPlaylist(null);
        managerBroadcasts.clear();
        Podcast32899 again = showList();

        assertEquals(EPISODES, rows(again));
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast32899 screen = showList();
        managerBroadcasts.clear();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is checked before the host runs the expand, while the request is still
        // waiting; after it runs, the action view must collapse again.
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.runStartedServices();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(EPISODES, rows(screen));
    }

    /**
     * Each tap on the repeat indicator moves the mode on: one track, all tracks, then off again.
     */
    @Test
    public void repeatIndicatorCyclesThroughTheModes() throws Exception {
        Podcast32899 screen = showList();
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_repeat);

        // Three clicks step through the modes from the starting one, and each toast must match in
        // this order.
        for (int shown : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.onClick(indicator);
            assertEquals(screen.getString(shown), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tapOpensTheEpisodeWithItsTitleAndDate() throws Exception {
        Podcast32899_Episode episode = openEpisode(showList(), 1);

        assertEquals("Episode 2: Surah Ya-Sin", text(episode, R.id.title_text));
        // Row index 1 is shown as "2 of 2": its position counted from one, out of the list's size.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // Fri, 11 Dec 2026 10:00:00 GMT, shown relative to now.
        assertEquals(DateUtils.getRelativeTimeSpanString(1796983200000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals("Recitation of Surah Ya-Sin.", text(episode, R.id.description_text));
    }

    @Test
    public void streamFromTheContextMenuPlaysTheEpisode() throws Exception {
        choose(showList(), 0, "Stream");

        assertTrue(host.audioService.isPlaying());
        assertEquals(EPISODE_1, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void episodePlaysAndPauses() throws Exception {
        Podcast32899_Episode episode = openEpisode(showList(), 0);

        episode.findViewById(R.id.play).performClick();
        // The play click starts AudioService, and the host delivers that intent before the state
        // is checked.
        host.runStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(EPISODE_1, host.audioService.getCurrentItem().uri);
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void rewindResetsTheSavedPosition() throws Exception {
        Podcast32899 screen = showList();
        // Stores a 30-second position for episode 2 directly in the cache service, so the Rewind
        // entry on row 1 has something to reset.
        host.cacheService.setProgress(EPISODE_2, 30000);

        choose(screen, 1, "Rewind");

        assertEquals(0, host.cacheService.getProgress(EPISODE_2));
    }

    /**
     * The network is down: every connection goes through a proxy that is not there.
     */
    @Test
    public void feedThatCannotBeFetchedLeavesTheListEmptyWithoutSpinner() throws Exception {
        // The default selector is saved so finally can restore it, because it is JVM-wide and
        // later tests need working connections.
        ProxySelector original = ProxySelector.getDefault();
        final int closedPort;
        // Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
        // so connections through the proxy are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent through the same HTTP proxy, so the feed request cannot
                // connect.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Podcast32899 screen = showList();

            // The failed expand ends in ERROR with no save; with no list, the adapter is never set
            // and the spinner is left collapsed.
            assertEquals("[PLAYLIST_NOT_LOADED, ERROR]", managerBroadcasts.toString());
            assertNull(list(screen).getAdapter());
            assertFalse(refreshItem(screen).isActionViewExpanded());
        } finally {
            ProxySelector.setDefault(original);
        }
    }

    /**
     * The time shown stays steady while the episode plays and blinks while it is paused.
     */
    @Test
    public void timeBlinksOnlyWhilePaused() throws Exception {
        Podcast32899_Episode episode = openEpisode(showList(), 0);
        View time = episode.findViewById(R.id.time_current);

        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();
        // Three half-second ticks while playing, and the time must be visible after each one.
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        episode.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After pausing, the first half-second hides the time and the next shows it again, one
        // change for each half-second.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Opened with no playlist handed over, as from the player's notification, the episode screen
     * takes the list the service plays when that list names it as its detail screen.
     */
    @Test
    public void episodeOpenedWithoutPlaylistShowsTheTrackTheServicePlays() throws Exception {
        choose(showList(), 1, "Stream");
        // Streaming row 1 has handed the list to the service; clearing the manager's slot leaves
        // the service's list as the only source.
        Podcast32899_PlaylistManager.setPlaylist(null);

        Podcast32899_Episode episode = show(Podcast32899_Episode.class, null);

        assertEquals("Episode 2: Surah Ya-Sin", text(episode, R.id.title_text));
    }

    @Test
    public void dateThatDoesNotParseIsShownAsWritten() throws Exception {
        // A one-track list whose date text is then replaced with a value that is not a date; the
        // episode screen is opened on track 0 of it.
        Playlist playlist = new Playlist.PlaylistExpander("Podcast32899/podcast_playlist_5", null)
                .expand(new String[] {EPISODE_1}, new String[] {"Episode 1"}, new String[] {"Recitation"}, new String[] {"REMOTE"})
                .build();
        playlist.getItem(0).dateText = "Ramadan 1447";
        Podcast32899_PlaylistManager.setPlaylist(playlist);

        Podcast32899_Episode episode = show(Podcast32899_Episode.class,
                new Intent(context, Podcast32899_Episode.class).putExtra("TRACK_INDEX", 0));

        assertEquals("Ramadan 1447", text(episode, R.id.date_text));
    }

    /**
     * With "download before playing" set on the settings screen, play downloads the episode and
     * the player starts once the file is there, playing that file.
     */
    @Test
    public void downloadBeforePlayingSettingPlaysTheDownloadedEpisode() throws Exception {
        // Downloading needs external storage to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The episodes' addresses have their media info already: only other sources reach this.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording every such source lets the test check that the player opened exactly one
            // thing, the downloaded file.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Podcast32899 screen = showList();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = show(PodcastPreferences.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView entries = find(settings.getWindow().getDecorView(), RecyclerView.class);
        // Clicks the first settings row, which the next line expects to switch the play mode to
        // DOWNLOAD_AND_PLAY.
        entries.getChildAt(0).performClick();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(context));

        Podcast32899_Episode episode = openEpisode(screen, 0);
        episode.findViewById(R.id.play).performClick();
        host.runStartedServices();

        assertTrue(host.cacheService.hasFile(EPISODE_1));
        assertTrue(host.audioService.isPlaying());
        assertEquals(EPISODE_1, host.audioService.getCurrentItem().uri);
        // If played holds only the cached file's path, the player never opened the episode's
        // remote address.
        assertEquals(Collections.singletonList(DataSource.toDataSource(host.cacheService.getPath(EPISODE_1))), played);
        assertTrue(host.audioService.isPlayingFromCache());
    }
}

/*
 * Drives AudioService by calling onStartCommand directly with action intents, then checks the
 * local broadcasts it sends, its getters and the state of the Playlist it plays. ShadowMediaPlayer
 * supplies one-second fake media for the asset and remote entries. The main looper is idled after
 * every command so that the shadow player's prepare and completion callbacks run before the
 * assertions. Every broadcast is collected in one shared list, which the helpers filter by action;
 * tests clear that list when they want to see only the steps that follow. Further tests cover
 * Playlist shuffling and the PLAY request that arrives with no list, which waits for the manager's
 * load intent to supply one.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is this prefix plus a suffix, joined by plain
     * concatenation, for example PKG + "extra.STATE"; the trailing dot is what makes that work.
     */
    private static final String PKG = "quran.tilawatequran.AlZainMohammadAhmad.";
    /**
     * The second playlist entry's uri and the key its fake media info is registered under; the two
     * must stay equal for the shadow player to find the media.
     */
    private static final String REMOTE = "http://localhost:8089/audio/al_ikhlas.wav";
    /**
     * The length in milliseconds of both fake tracks; finishTrack idles for exactly this long so
     * playback reaches the end.
     */
    private static final int DURATION = 1000;

    /**
     * Holds every caught broadcast in the order it arrived. It is read by states() and last(), and
     * it is never reset between steps unless a test clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private DataSource asset;
    private Playlist playlist;
    /**
     * Set by the create listener to the shadow of the most recently created MediaPlayer, so a test
     * can fire callbacks on the player the service is using.
     */
    private ShadowMediaPlayer player;

    /**
     * The playlist is an asset track and a remote one, each a second long. Asset sources reach the
     * player as file descriptors, which the shadow keys by their offset here.
     */
    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Must be set before toDataSource below, so the key built here and the one built when the
        // service opens the same asset come out equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor descriptor = context.getAssets().openFd("Audio340858/playlist_0/al_fatiha.wav");
        asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // The second MediaInfo argument is the preparation delay; 0 lets prepare complete on the
        // next idle of the looper.
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Replaces the field on every creation, so it always points at the newest player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

        IntentFilter filter = new IntentFilter();
        // The five broadcast actions the service sends; any other action is not recorded.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // An intent matches a filter only if every one of its categories is in the filter, so
        // broadcasts that carry the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // The list is only handed to the service by play(), so every call of play() reapplies it.
        playlist = twoTracks("Audio340858");
        // create() runs only onCreate; commands are delivered by send() rather than through
        // startService.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the service after each test, so no playback or foreground state carries into
        // the next test.
        controller.destroy();
    }

    /**
     * The arrays are uris, titles, descriptions and types, in that order, for an asset track
     * followed by a remote one. The id parameter lets a test build a list that does or does not
     * match the id of the list being played.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Audio340858/playlist_0")
                .expand(new String[] {"al_fatiha.wav", REMOTE}, new String[] {"Surah Al-Fatiha", "Surah Al-Ikhlas"},
                        new String[] {"The Opening", "The Sincerity"}, new String[] {"ASSET", "REMOTE"})
                .build();
    }

    private void send(String action, Intent extras) {
        // Builds an explicit intent whose action is PKG + "audio.action." + action, for example
        // PKG + "audio.action.PLAY".
        Intent intent = new Intent(PKG + "audio.action." + action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Called directly, so the command is handled on the test thread; the idle that follows
        // runs whatever the service posted, such as the completion of prepare.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * PLAYER_TYPE 2 has no effect on the track; tests read it back from STATE_CHANGED to see that
     * it is passed through.
     */
    private void play(int index) {
        service.setPlaylist(playlist);
        send("PLAY", new Intent().putExtra(PKG + "extra.TRACK_INDEX", index).putExtra(PKG + "extra.PLAYER_TYPE", 2));
    }

    /**
     * Advancing the clock by one track length lets the shadow player reach the end of the track
     * and fire its completion listener.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Returns the STATE extras of all STATE_CHANGED broadcasts, in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PKG + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with this exact action, or null when there is none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(PKG + "broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playOfTwoTrackListReachesPlaying() {
        // With a preparation delay of 0, a single idle carries the service from Preparing to
        // Playing.
        play(0);

        assertEquals("[Preparing, Playing]", states().toString());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        assertEquals(playlist.getItem(0), playing.getParcelableExtra(PKG + "extra.CURRENT_ITEM"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertEquals("Surah Al-Fatiha", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.hasTrack());
        assertEquals(DURATION, service.getDuration());
        // Track 0 is the asset entry, so it is not streamed.
        assertFalse(service.isStreaming());
        // Playing keeps the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /**
     * PLAY of the paused track resumes it at SEEK_TO instead of preparing it again; STOP leaves no
     * track and the foreground.
     */
    @Test
    public void pauseResumeAndStop() {
        play(1);
        // Cleared so that states() shows only what follows the pause.
        received.clear();

        send("PAUSE", null);
        assertEquals("[Paused]", states().toString());
        // The position broadcast names the paused file, which is REMOTE for track 1.
        assertEquals(REMOTE, last("POSITION_CHANGED").getStringExtra(PKG + "extra.FILE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("PLAY", new Intent().putExtra(PKG + "extra.TRACK_INDEX", 1).putExtra(PKG + "extra.SEEK_TO", 500));
        // The list was not cleared after the pause, so it starts with Paused; the absence of
        // Preparing shows the track was not opened again.
        assertEquals("[Paused, Playing]", states().toString());
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));

        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
        // With no track, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);

        // From track 0, NEXT moves to the remote entry, which is why isStreaming turns true.
        send("NEXT", null);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // Clearing first proves that this NEXT sends no broadcast at all, not merely no change of
        // state.
        received.clear();
        send("NEXT", null);
        assertEquals("past the last track with repeat off nothing changes", 0, received.size());

        send("PREVIOUS", null);
        assertEquals(0, service.trackIndex);
        // PREVIOUS updates the playlist's own index as well as the service's trackIndex.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        play(1);
        // Track 1 is the last entry, so with repeat off its end leaves the player stopped.
        finishTrack();
        assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, service.getPlayerState());

        // repeatMode is set on the shared list, and play() hands that same object to the service
        // again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(0);
        finishTrack();
        // ONE_TRACK replays track 0 instead of moving on.
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        finishTrack();
        // ALL_TRACKS wraps around from the last track, 1, to the first, 0.
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    /**
     * Shuffle changes the order advance and previous follow, never the rows that getItem gives.
     */
    @Test
    public void shuffleVisitsEveryTrackOnceWithoutReorderingTheList() {
        // A null base path and null titles and descriptions are accepted; the uris are a, b and c.
        Playlist three = new Playlist.PlaylistExpander("three", null)
                .expand(new String[] {"a", "b", "c"}, null, null, new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
        three.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffling, and the assertions expect the shuffled order
        // to start from it.
        three.setCurrentIndex(1);
        three.shuffle();

        int second = three.advance(Playlist.AdvanceReason.MANUAL);
        int third = three.advance(Playlist.AdvanceReason.MANUAL);
        assertNotEquals(1, second);
        // The indices sum to 0 + 1 + 2 = 3. Starting from 1, with second not 1 and both values in
        // range, the two advances must visit 0 and 2 in some order.
        assertEquals(3, 1 + second + third);
        // Once every track has been visited, advance returns -1.
        assertEquals(-1, three.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(second, three.previous());
        // getItem still uses the list's original order, so row 1 is still "b".
        assertEquals("b", three.getItem(1).uri);
    }

    /**
     * A source that can't be opened and one whose preparation fails both end in Stopped followed
     * by ERROR.
     */
    @Test
    public void failedSourceGivesError() {
        // Makes opening REMOTE throw, so the failure happens before preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));
        play(1);

        // The state goes from Preparing straight to Stopped, never reaching Playing.
        assertEquals("[Preparing, Stopped]", states().toString());
        assertEquals(context.getString(R.string.error_playing_track, "Surah Al-Ikhlas"),
                last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));

        received.clear();
        // Registers the asset again with a negative delay so that prepare never finishes on its
        // own, leaving the service in Preparing for the error below.
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(DURATION, -1));
        play(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlayerState());
        // Fires the shadow player's error listener while the service is still preparing.
        player.invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNotNull(last("ERROR"));
    }

    /**
     * The play request a finished download sends, as the audio screen builds it: the service has
     * no list, so it fires the manager's load intent and plays once the list is loaded.
     */
    @Test
    public void playWithNoPlaylistLoadsItThroughItsLoadIntent() throws Exception {
        // Saves the list under the file name that the load intent below will read.
        new Playlist.PlaylistStore(playlist).save(context, "Audio340858_playlist.json");
        Intent load = Audio340858_PlaylistManager.createLoadIntent(context, "Audio340858_playlist.json");
        Intent extras = new Intent()
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", "Audio340858")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio340858_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "Surah Al-Ikhlas")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));

        send("PLAY", extras);
        // The service does not play yet; instead it starts the load intent, which the shadow
        // application records.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager on the load intent here on the test thread; the idle that follows lets
        // the service act on the list it loaded.
        Robolectric.buildService(Audio340858_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Audio340858", service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        // The PLAYER_TYPE of the waiting PLAY request, 0, is carried through to the service's
        // broadcast.
        assertEquals(0, last("STATE_CHANGED").getIntExtra(PKG + "extra.PLAYER_TYPE", -1));

        // A file that can't be loaded ends the wait with an error.
        Intent missing = Audio340858_PlaylistManager.createLoadIntent(context, "missing.json");
        // The extras are reused with a new id and a load intent for a file that was never saved,
        // so this load fails.
        send("PLAY", extras.putExtra(PKG + "extra.PLAYLIST_ID", "other")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2, missing, 0)));
        Robolectric.buildService(Audio340858_PlaylistManager.class, missing).create().get().onHandleIntent(missing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_playlist_not_loaded), last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    /**
     * A list loaded with the id of the list being played replaces it on the same track; a waiting
     * PLAY does not start once a screen has set auto-start off.
     */
    @Test
    public void loadedListReplacesTheServiceListOnTheSameTrack() throws Exception {
        play(1);
        Playlist reloaded = twoTracks("Audio340858");

        // The first list has the same id as the list being played and replaces it. The second,
        // with id "other", does not match the playing list, which is why the reloaded list is
        // still the service's list afterwards.
        AudioService.onPlaylistLoaded(reloaded);
        AudioService.onPlaylistLoaded(twoTracks("other"));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(reloaded, service.getPlaylist());
        // The replacement list takes over the current index, 1, and the Playing state.
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playerState);

        send("STOP", null);
        send("PLAY", new Intent()
                .putExtra(PKG + "extra.PLAYLIST_ID", "waited")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio340858_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 3, Audio340858_PlaylistManager.createLoadIntent(context, "waited.json"), 0)));
        // Auto-start is turned off after the PLAY request has started waiting but before its list
        // arrives.
        service.setAutoStart(false);
        AudioService.onPlaylistLoaded(twoTracks("waited"));
        shadowOf(Looper.getMainLooper()).idle();
        // The list that was waited for is still installed, but playback does not start.
        assertEquals("waited", service.getPlaylist().id);
        assertTrue(service.isStopped());
    }
}

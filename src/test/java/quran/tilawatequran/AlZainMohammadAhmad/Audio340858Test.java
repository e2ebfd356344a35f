/*
 * Robolectric tests of the Audio340858 player screen. They drive it through views, menu items and
 * permission results, then check what it shows, what AudioService plays and what it writes to
 * preferences. Each test builds the activity afresh. setUp registers the bundled first asset under
 * a key the shadow player and retriever recognize, and ServiceHost.runUntil advances the looper
 * and services until a condition holds. The stub web server is started once for the class and
 * serves the remote rows.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player screen as the app joins it: its playlist comes through its manager from the
 * resource arrays and the stub web server, and it plays through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio340858Test {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio340858 activity;
    private RecyclerView list;
    /**
     * Data-source key for the bundled asset, to which tests attach shadow metadata and media info.
     */
    private DataSource asset;

    @BeforeClass
    public static void startServer() throws Exception {
        StubWebServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Names file-descriptor sources by their offset, so the key built below matches the one
        // produced when the screen opens the same asset descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor descriptor = context.getAssets().openFd("Audio340858/playlist_0/al_fatiha.wav");
        asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // Registers the asset with the shadow player: 1000 is its duration in milliseconds and 0
        // its preparation delay.
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new ServiceHost();
    }

    /**
     * Creates, starts, resumes and shows the screen, then waits for exactly rows children. On the
     * 2000dp-tall test screen that is every row.
     */
    private void start(int rows) throws Exception {
        activity = Robolectric.buildActivity(Audio340858.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // runUntil reports false when the condition never held, and assertTrue turns that into a
        // failure.
        assertTrue(host.runUntil(() -> list.getChildCount() == rows));
    }

    private String rowTitle(int position) {
        // Reads the attached child at that index, which equals the adapter position only while the
        // list is not scrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void selectFromContextMenu(int group, int position) {
        // The item id carries the row position and the group id picks the menu entry. The activity
        // handles it directly, without a menu being shown.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String dialogText(int id) throws Exception {
        // Waits for a dialog that has title_text, so a dialog shown earlier without that view,
        // such as the progress dialog, does not end the wait.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylist() throws Exception {
        start(5);

        // Row 2 is the live stream entry, between the asset and remote rows.
        assertEquals("Surah Al-Fatiha", rowTitle(0));
        assertEquals("Live recitation", rowTitle(2));
        assertEquals("Surah An-Nas", rowTitle(4));
    }

    @Test
    public void tappingARowPlaysItAndShowsPause() throws Exception {
        start(5);

        // The click only asks for playback, so the wait below gives the service time to start and
        // the screen time to swap the buttons.
        list.getChildAt(0).performClick();

        View pause = activity.findViewById(R.id.pause);
        assertTrue(host.runUntil(() -> pause.getVisibility() == View.VISIBLE));
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The playing row is marked by its selected state.
        assertTrue(list.getChildAt(0).isSelected());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() throws Exception {
        start(5);
        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        activity.findViewById(R.id.pause).performClick();

        View time = activity.findViewById(R.id.time_current);
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));
        // Two half-second steps of the main looper's clock; the blink shows as the time view's
        // visibility differing between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
    }

    @Test
    public void repeatAndShuffleTapsChangeTheModesAndSaveThem() throws Exception {
        start(5);

        // Two taps on repeat and one on shuffle. The asserts fix where two taps lead from the
        // starting mode.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The file and key names must match what the screen writes, since the test reads the saved
        // modes back through them.
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "quran.tilawatequran.AlZainMohammadAhmad.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    /**
     * The saved row plays on through the refresh, so Next goes on to the row after its file.
     */
    @Test
    public void refreshExpandsTheSavedListAgain() throws Exception {
        // Builds a one-row playlist that gives the same asset file another title, and saves it
        // where the screen looks for its stored list, so start(1) sees the saved row instead of
        // the five-row list.
        Playlist saved = new Playlist.PlaylistExpander(Audio340858.class.getName(), "Audio340858/playlist_0")
                .expand(new String[] {"al_fatiha.wav"}, new String[] {"Saved recitation"},
                        new String[] {"The Opening"}, new String[] {"ASSET"})
                .build();
        new Playlist.PlaylistStore(saved).save(context, "Audio340858_playlist.json");
        start(1);
        assertEquals("Saved recitation", rowTitle(0));
        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));

        // Refresh expands the resource arrays again, replacing the saved row with the full list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));

        assertTrue(host.runUntil(() -> list.getChildCount() == 5));
        assertEquals("Surah Al-Fatiha", rowTitle(0));
        // The remote row needs media info before Next loads it, or the shadow player has nothing
        // to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/audio/al_ikhlas.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.next).performClick();
        // Runs the started service so the next track is loaded before its title is read.
        host.runStartedServices();
        // Surah Al-Ikhlas is row 1 of the refreshed list, the row after al_fatiha.wav's.
        assertEquals("Surah Al-Ikhlas", host.audioService.getNowPlayingText());
    }

    /**
     * On a short screen the playing row 0 is scrolled out of sight; the menu entry brings it back.
     */
    @Test
    @Config(qualifiers = "h400dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        // Built by hand because start waits for all five rows, which a 400dp screen cannot show at
        // once.
        activity = Robolectric.buildActivity(Audio340858.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(host.runUntil(() -> list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));
        // Scrolling to the last row pushes row 0 off the top, so the menu entry has something to
        // undo.
        list.scrollToPosition(4);
        assertTrue(host.runUntil(() -> rows.findFirstVisibleItemPosition() > 0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));

        assertTrue(host.runUntil(() -> rows.findFirstVisibleItemPosition() == 0));
        // No toast is expected when the playing row is found.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Metadata is keyed by the asset's data source from setUp and must be in place before the
        // lookup opens that source.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Zain Mohammad Ahmad");
        start(5);

        selectFromContextMenu(6, 0);

        assertEquals("Al Zain Mohammad Ahmad", dialogText(R.id.artist_text));
        assertEquals("Al-Fatiha", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        start(5);

        selectFromContextMenu(6, 2);

        // The status text is built from the stream's status page; 3 and 2 are the counts that page
        // must report.
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online"));
        assertTrue(status, status.contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void setAsRingtoneWithThePermissionsSetsTheRingtone() throws Exception {
        // Storage is mounted and both permissions are granted up front, so the screen never has to
        // ask before setting the ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(5);

        selectFromContextMenu(1, 0);

        // The ringtone is set after the menu call returns, so the test waits for the default
        // ringtone URI to appear.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only WRITE_SETTINGS is granted, so the screen must ask for storage, and the test answers
        // that request with a denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        start(5);

        selectFromContextMenu(1, 0);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});

        // The check is that the denial leaves no service started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackTitleAndAddress() throws Exception {
        start(5);

        selectFromContextMenu(4, 1);

        // getNextStartedActivity pops the intent the screen started, which must be the send intent
        // itself.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Surah Al-Ikhlas http://localhost:8089/audio/al_ikhlas.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nextWithoutAPlaylistShowsTheToast() {
        // Nothing is waited for after setup, so Next is pressed before any playlist has loaded.
        activity = Robolectric.buildActivity(Audio340858.class).setup().get();

        activity.findViewById(R.id.next).performClick();

        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(host.audioService.isPlaying());
    }
}

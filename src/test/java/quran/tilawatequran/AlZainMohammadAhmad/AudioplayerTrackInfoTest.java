/*
 * Opens the generated Audioplayer screens, lets ServiceHost run the services they start until the
 * list has rows, and then taps or long-presses a row. Tags come from ShadowMediaMetadataRetriever
 * entries registered for FILE before every test, and StubWebServer is started once for the whole
 * class. trackInfo flattens the texts of the info dialog into one string, with labels and values
 * separated by " | ", so each test compares the whole dialog at once. Which labels a screen shows,
 * and under what names, differs from screen to screen.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audioplayer screens' track info, from a long-press on a row of the list their playlist
 * manager loaded: row 0 is a tagged file, row 1 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTrackInfoTest {
    /**
     * Row 0's uri, and the key under which the tags and the fake media info are registered.
     */
    private static final String FILE = "http://localhost:8089/audio/al_ikhlas.flac";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started only once, because the method runs before the first test of the class.
        StubWebServer.start();
    }

    @Before
    public void tagTheFile() {
        // Each screen shows a different subset of these tags, and some screens show them under
        // other labels.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Zain Mohammad Ahmad");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Surahs");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /**
     * Opens the screen, runs the services it starts until its list shows, picks Track info from
     * the row's context menu and runs until dialog 2 or a toast shows. Returns the visible texts of
     * dialog 2, or null when it is not shown.
     */
    private static String trackInfo(Class<? extends Activity> screen, int row) throws Exception {
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The rows appear only after the services started by the screen have loaded the list.
        host.runUntil(() -> list.getChildCount() > 0);
        list.getChildAt(row).performLongClick();
        // The context menu is a framework AlertDialog; its first item, 0, is Track info.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Waits for either result, so the run also ends in the failure case, where only a toast
        // appears.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.getLatestToast() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is a support AlertDialog, whereas the context menu is the framework
        // class. If the info dialog never appeared, the latest dialog is still the menu and the
        // method returns null.
        return dialog instanceof AlertDialog ? AppStart.texts(dialog.findViewById(R.id.scrollview), new StringBuilder()).toString() : null;
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        // Gives FILE fake media so the service can prepare it and start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(Audioplayer_1604832072_d7c7903c48.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.runUntil(() -> list.getChildCount() > 0);

        list.getChildAt(0).performClick();

        // runUntil reports whether the condition became true, so the assertion fails when playback
        // never starts.
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));
        assertEquals(FILE, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void fileShowsItsAddressAndTagsOn2ae() throws Exception {
        // On this screen the address comes first and no Title or Year is shown.
        assertEquals("Address | " + FILE + " | Artist | Al Zain Mohammad Ahmad | Album | Short Surahs | Genre | Recitation",
                trackInfo(Audioplayer_1604832058_2ae2c1fce7.class, 0));
    }

    @Test
    public void fileShowsItsBandOnD7c() throws Exception {
        // This screen labels the artist as Band, the genre as Summary and the album as Details.
        assertEquals("Title | Surah Al-Ikhlas | Band | Al Zain Mohammad Ahmad | Summary | Recitation | Details | Short Surahs | Description | The Sincerity",
                trackInfo(Audioplayer_1604832072_d7c7903c48.class, 0));
    }

    @Test
    public void fileShowsItsTagsOnDba() throws Exception {
        assertEquals("Title | Surah Al-Ikhlas | Artist | Al Zain Mohammad Ahmad | Album | Short Surahs | Year | 2020 | Description | The Sincerity",
                trackInfo(Audioplayer_1604832090_dba5d2f489.class, 0));
    }

    /**
     * A live stream whose status page answers has no tags: the fallback shows the item's own texts.
     */
    @Test
    public void liveStreamShowsTitleAndDescriptionOnly() throws Exception {
        // Row 1 is the live stream.
        assertEquals("Title | Live recitation | Description | Live stream", trackInfo(Audioplayer_1604832090_dba5d2f489.class, 1));
    }

    @Test
    public void unreadableFileGivesTheErrorToast() throws Exception {
        // Makes the retriever throw for FILE, so no info dialog appears and only the toast is
        // shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException());

        assertNull(trackInfo(Audioplayer_1604832090_dba5d2f489.class, 0));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Holds a fixed list of audio tracks with a current index, and builds, plays through and saves
 * such lists. A PlaylistExpander collects rows of files, titles, descriptions and track types. It
 * fetches any remote playlist or podcast feed row over HTTP and parses it into tracks, then build
 * copies the result into a new Playlist. advance and previous move the current index through
 * either item order or a lazily made shuffled order, and wrap at the ends only under ALL_TRACKS.
 * PlaylistStore turns a Playlist into a JSON object for a private file and parses it back;
 * readPlaylist hands out what load parsed. Both helpers keep a volatile state that another thread
 * can set to CANCELLED, and their loops check it between steps.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with its id, asset folder and metadata. Playlists are made by a
 * {@link PlaylistExpander} and written to and read from a JSON file by a {@link PlaylistStore}.
 * The item list never changes after the playlist is built.
 */
public class Playlist {
    /**
     * What happens when a track ends: stop after the last track, play the same track again, or
     * start over after the last track. Saved by name in the screens' preferences.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * The order advance and previous follow. SHUFFLE uses the order made by shuffle.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is the user's next; TRACK_COMPLETED is the end of a track, the only one that
     * ONE_TRACK repeats.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /**
     * How the screen that made the playlist refreshes it: on its own when the saved copy is old,
     * or when the user asks.
     */
    public enum ExpandMode {
        AUTOMATIC,
        MANUAL
    }

    public String id;
    /**
     * Folder of the playlist's asset tracks inside the app's assets.
     */
    public String folder;
    public String title;
    public String language;
    public String category;
    public String reciter;
    public String author;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    /**
     * The rows this playlist was made from, before expanding.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ExpandMode expandMode;
    /**
     * Full class name of the screen that shows one track of the list, and its simple name.
     */
    public String detailActivityClassName;
    public String classNameFragment;

    /**
     * The modes, the player state and the current index are changed on the main thread while
     * worker threads read the list.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Empty until build or fromJson replaces it with an unmodifiable list, so a Playlist made with
     * new has no items and every index is invalid.
     */
    private List<AudioItem> items = Collections.emptyList();
    /**
     * -1 means no track is current.
     */
    private volatile int currentIndex = -1;
    /**
     * Item indices in shuffled play order; made by shuffle.
     */
    private int[] shuffledOrder;

    public int size() {
        return items.size();
    }

    /**
     * Returns null for an index that has no item.
     */
    public AudioItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: any value is stored. An index with no item makes getCurrentItem return null,
     * and step treats it as no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Returns null when no track is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when an item has that index.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The location of the item at that index, or null.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the first item with that location, or -1.
     */
    public int indexOfUri(String uri) {
        // TextUtils.equals treats two nulls as equal, so a null uri matches the first item whose
        // uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every build of one list carries the same id, so this tells whether two playlists are the
     * same list. False for null.
     */
    public boolean hasSameId(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very object.
     */
    public boolean isSameInstance(Object other) {
        return other == this;
    }

    /**
     * A memory barrier: what other threads wrote to playlists before they passed it is seen by
     * the caller afterwards.
     */
    public static synchronized void beginSync() {
    }

    /**
     * Index of the first item equal to the given one, or -1.
     */
    public int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Moves to the next track in play order and returns its index. A completed track is played
     * again under ONE_TRACK. After the last track ALL_TRACKS starts over; otherwise the current
     * index stays and -1 is returned. With no current track the first one in play order is next.
     */
    public int advance(AdvanceReason reason) {
        // Only a completed track repeats under ONE_TRACK; a MANUAL next still steps, so the user
        // can leave a repeating track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * ALL_TRACKS goes to the last one; otherwise the current index stays and -1 is returned.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Shared by advance (+1) and previous (-1): finds where the current index sits in play order,
     * moves one place, then either wraps or refuses at an end.
     */
    private int step(int direction) {
        // Sequential play order is the identity, with order[i] == i.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The shuffled order is made on first need and then kept, so later steps follow one
            // order until shuffle is called again.
            if (shuffledOrder == null) {
                shuffle();
            }
            order = shuffledOrder;
        }
        int position = -1;
        // Each index appears once in the order, so there is at most one match; with no current
        // track, position stays -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        // With no current track, both directions land on order[0]. Example: 3 items, current at
        // position 2, direction +1 gives next 3, which is past the end.
        int next = position == -1 ? 0 : position + direction;
        if (next < 0 || next >= order.length) {
            // Outside ALL_TRACKS, or with no items, an end returns -1 and currentIndex keeps its
            // old value.
            if (repeatMode != RepeatMode.ALL_TRACKS || order.length == 0) {
                return -1;
            }
            // Adding the length before the modulo keeps a negative step in range: next 3 with
            // length 3 becomes 0, and next -1 becomes 2, the last position.
            next = (next + order.length) % order.length;
        }
        // The item index, not the position in the order, becomes current, so getItem and
        // getCurrentItem work the same in both modes.
        currentIndex = order[next];
        return currentIndex;
    }

    /**
     * Makes a new random play order for SHUFFLE that starts at the current track. The item order
     * that getItem gives, and so the rows shown, stays as it is.
     */
    public void shuffle() {
        // Collections.shuffle uses its own default random source, so each call can give a
        // different order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // remove(Object) removes the value, not the element at that index. For currentIndex -1
        // nothing is removed and -1 is never put at the front. Example: [2,0,1] with current 1
        // becomes [1,2,0], so the next step goes to 2.
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
        int[] shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = order.get(i);
        }
        shuffledOrder = shuffled;
    }

    /**
     * True when any row of the resource arrays is a remote playlist or a podcast feed, which has
     * to be fetched and expanded before the list can be shown.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        // Only rows present in both arrays are checked, because the loop stops at the shorter
        // length.
        int rows = Math.min(trackTypes.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < rows; i++) {
            // valueOf throws IllegalArgumentException for a name that is not an
            // AudioItem.TrackType; it is not caught here.
            if (isExpandableType(AudioItem.TrackType.valueOf(trackTypes[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandableType(AudioItem.TrackType trackType) {
        return trackType == AudioItem.TrackType.PLAYLIST || trackType == AudioItem.TrackType.PODCAST;
    }

    /**
     * Joins two row arrays. When either is null, it returns the other array itself rather than a
     * copy, and two nulls give null.
     */
    private static String[] concat(String[] first, String[] second) {
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Lets the title, description and type arrays be shorter than the file array: an index past
     * the end, or a null array, reads as null.
     */
    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Makes a playlist from rows of files, titles, descriptions and track types. A row that is a
     * remote playlist or a podcast feed is fetched over HTTP and replaced by the tracks it lists.
     * Expanding runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public String title;
        public String language;
        public String category;
        public String reciter;
        public String author;
        public String description;
        public String artist;
        public String album;
        public String artwork;
        /**
         * Rows of the playlist being expanded; the rows given to expand follow them.
         */
        public String[] unexpandedFileNames;
        public String[] unexpandedTitles;
        public String[] unexpandedDescriptions;
        public String[] unexpandedTrackTypes;

        /**
         * Filled by expand on the worker thread; build copies it, so a Playlist never shares this
         * list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel writes it from another thread while the expand loop reads it
         * before each row.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;
        /**
         * The connection fetch has open, kept so cancel can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String detailActivityClassName;

        /**
         * A screen's builder; the screen sets id, folder and modes itself.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Turns the rows into items, fetching the ones that list other tracks. A row that can't be
         * fetched or read fails the whole expansion, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Rows are appended on every call, even after this expander has run; build hands these
            // arrays to the playlist as its files, titles, descriptions and types.
            unexpandedFileNames = concat(unexpandedFileNames, files);
            unexpandedTitles = concat(unexpandedTitles, titles);
            unexpandedDescriptions = concat(unexpandedDescriptions, descriptions);
            unexpandedTrackTypes = concat(unexpandedTrackTypes, trackTypes);
            // Only a PENDING expander turns rows into items, so the loop below runs at most once
            // per expander.
            if (state != PlaylistStore.State.PENDING) {
                return this;
            }
            state = PlaylistStore.State.RUNNING;
            try {
                // With no file rows nothing is added, and the expander finishes with an empty item
                // list.
                int rows = unexpandedFileNames == null ? 0 : unexpandedFileNames.length;
                // The state is checked before each row, so a cancel stops the loop at the next
                // row.
                for (int i = 0; i < rows && state == PlaylistStore.State.RUNNING; i++) {
                    // A missing or unknown type name makes valueOf throw, which the catch below
                    // turns into FAILED.
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(at(unexpandedTrackTypes, i));
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        readM3u(fetch(unexpandedFileNames[i]));
                    } else if (trackType == AudioItem.TrackType.PODCAST) {
                        readFeed(fetch(unexpandedFileNames[i]));
                    } else {
                        items.add(new AudioItem(at(unexpandedTitles, i), at(unexpandedDescriptions, i),
                                unexpandedFileNames[i], trackType));
                    }
                }
                // A cancel during the last row keeps CANCELLED instead of being overwritten with
                // FINISHED.
                if (state == PlaylistStore.State.RUNNING) {
                    state = PlaylistStore.State.FINISHED;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                if (state == PlaylistStore.State.RUNNING) {
                    state = PlaylistStore.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Adds the rows of the four string arrays, for a list that has nothing to fetch.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Calls expand synchronously on the calling thread.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Returns the playlist, or null when expanding failed or was cancelled.
         */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, using whatever items it has so far.
            if (state == PlaylistStore.State.FAILED || state == PlaylistStore.State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.language = language;
            playlist.category = category;
            playlist.reciter = reciter;
            playlist.author = author;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.files = unexpandedFileNames;
            playlist.titles = unexpandedTitles;
            playlist.descriptions = unexpandedDescriptions;
            playlist.trackTypes = unexpandedTrackTypes;
            playlist.expandMode = expandMode;
            // A null mode leaves the Playlist's default, SEQUENTIAL or OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.detailActivityClassName = detailActivityClassName;
            if (detailActivityClassName != null) {
                // lastIndexOf gives -1 for a name with no dot, so the whole name is kept;
                // "x.y.DetailActivity" gives "DetailActivity".
                playlist.classNameFragment = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            // Copied and then wrapped, so later changes to this expander's list can't reach the
            // playlist.
            playlist.items = Collections.unmodifiableList(new ArrayList<>(items));
            return playlist;
        }

        /**
         * Called from the main thread; a running fetch is disconnected.
         */
        public void cancel() {
            // Set before the disconnect, so the expand loop and its catch already see CANCELLED
            // when the disconnect makes the fetch throw.
            state = PlaylistStore.State.CANCELLED;
            // Read into a local so fetch clearing the field on the worker thread can't leave a
            // null between the check and the disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        /**
         * Blocks the calling thread until the whole response body has been read.
         */
        private String fetch(String url) throws IOException {
            // Stored in the field before connecting so cancel can reach it; getResponseCode opens
            // the connection and waits for the headers.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 fails this row, and with it the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                return readText(connection.getInputStream());
            } finally {
                // Runs on success and on failure. It releases the connection and clears the field,
                // so a later cancel doesn't disconnect a finished request.
                connection.disconnect();
                connection = null;
            }
        }

        /**
         * Each URL line is a remote track; an "#EXTINF:seconds,title" line before it gives its
         * length and title.
         */
        private void readM3u(String text) {
            // seconds and trackTitle carry one #EXTINF line to the next URL line and are reset
            // after it, so a URL with no #EXTINF before it gets 0 and null.
            int seconds = 0;
            String trackTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The length is the text between the 8-character "#EXTINF:" prefix and the
                    // first comma: "#EXTINF:215,Title" gives 215 and "Title". Text that isn't an
                    // integer throws NumberFormatException, which fails the expansion.
                    seconds = Integer.parseInt(line.substring(8, comma < 0 ? line.length() : comma).trim());
                    trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem item = new AudioItem(trackTitle, null, line, AudioItem.TrackType.REMOTE);
                    // A negative length, such as the -1 in "#EXTINF:-1,Title", is stored as 0.
                    item.durationSeconds = Math.max(seconds, 0);
                    items.add(item);
                    seconds = 0;
                    trackTitle = null;
                }
            }
        }

        /**
         * Every RSS item with an enclosure becomes a remote track.
         */
        private void readFeed(String text) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags keep their full name, which is why the checks
            // below match "itunes:image" and the others literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events, so those never match a tag check.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                    item = new AudioItem();
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item without an enclosure has no uri and is dropped.
                    if (item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name)) {
                        item.imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(name)) {
                        // nextText reads the element's text and leaves the parser on the end tag,
                        // so the loop's next event comes after the element.
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.dateText = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.durationSeconds = parseDuration(parser.nextText().trim());
                    }
                }
            }
        }

        /**
         * Reads "seconds", "m:ss" or "h:mm:ss".
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.split(":")) {
                // Each part shifts the total up one base-60 place: "1:02:03" gives (1*60+2)*60+3 =
                // 3723, and "75" gives 75. A part that isn't an integer throws
                // NumberFormatException, which fails the expansion.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // All bytes are gathered first and decoded once as UTF-8, so a multi-byte character split
        // across two reads still decodes whole.
        return out.toString("UTF-8");
    }

    /**
     * Copies the whole stream and closes both streams.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream; each pass writes exactly the n bytes
            // just read.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Because the streams are closed here, callers such as readText and load never close
            // the stream they pass in.
            in.close();
            out.close();
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's private files and reads it back. Loading and
     * saving run on a worker thread; setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistStore {
        /**
         * PENDING comes before any run, and FINISHED, FAILED and CANCELLED are end states; the
         * expander uses the same values.
         */
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED written by another thread is seen by load after its read.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;
        /**
         * Set by the constructor for saving, or by a successful load.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; a file that is
         * not a playlist leaves the store failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Blocks until the whole file is read. A cancel that arrives meanwhile is seen just
            // below, and parsing is skipped, leaving playlist and lastModified as they were.
            String text = readText(context.openFileInput(filename));
            if (state != State.RUNNING) {
                return;
            }
            // Taken after the read succeeded, so it dates the copy just read.
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                // fromJson throws JSONException for a missing items array or entry type, and
                // IllegalArgumentException for an unknown track type name.
                playlist = fromJson(new JSONObject(text));
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        /**
         * Returns the playlist that load read.
         */
        public Playlist readPlaylist(Context context) {
            // Null unless load parsed a file or the store was made with a playlist; a failed load
            // keeps the earlier value.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] data;
            try {
                // The whole JSON text is built before the file is opened. A JSONException
                // therefore leaves the existing file untouched, while opening with MODE_PRIVATE
                // replaces the file's content.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // toJson(String[]) gives null for a null array, so that key is left out and read back
            // as null by optJSONArray.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("title", playlist.title)
                    .put("language", playlist.language)
                    .put("category", playlist.category)
                    .put("reciter", playlist.reciter)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("artist", playlist.artist)
                    .put("album", playlist.album)
                    .put("artwork", playlist.artwork)
                    .put("files", toJson(playlist.files))
                    .put("titles", toJson(playlist.titles))
                    .put("descriptions", toJson(playlist.descriptions))
                    .put("trackTypes", toJson(playlist.trackTypes))
                    .put("detailActivityClassName", playlist.detailActivityClassName)
                    .put("classNameFragment", playlist.classNameFragment);
            JSONArray items = new JSONArray();
            // Each item keeps its track type by name, which fromJson reads back with valueOf.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("dateText", item.dateText)
                        .put("uri", item.uri)
                        .put("imageUrl", item.imageUrl)
                        .put("durationSeconds", item.durationSeconds)
                        .put("trackType", item.trackType.name()));
            }
            return json.put("items", items);
        }

        private static JSONArray toJson(String[] array) {
            if (array == null) {
                return null;
            }
            JSONArray json = new JSONArray();
            for (String value : array) {
                json.put(value);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.folder = string(json, "folder");
            playlist.title = string(json, "title");
            playlist.language = string(json, "language");
            playlist.category = string(json, "category");
            playlist.reciter = string(json, "reciter");
            playlist.author = string(json, "author");
            playlist.description = string(json, "description");
            playlist.artist = string(json, "artist");
            playlist.album = string(json, "album");
            playlist.artwork = string(json, "artwork");
            playlist.files = strings(json.optJSONArray("files"));
            playlist.titles = strings(json.optJSONArray("titles"));
            playlist.descriptions = strings(json.optJSONArray("descriptions"));
            playlist.trackTypes = strings(json.optJSONArray("trackTypes"));
            playlist.detailActivityClassName = string(json, "detailActivityClassName");
            playlist.classNameFragment = string(json, "classNameFragment");
            // Unlike the other keys, items is required: getJSONArray throws JSONException when it
            // is missing.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(entry, "title"), string(entry, "description"),
                        string(entry, "uri"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.dateText = string(entry, "dateText");
                item.imageUrl = string(entry, "imageUrl");
                // optInt gives 0 when the key is missing.
                item.durationSeconds = entry.optInt("durationSeconds");
                items.add(item);
            }
            // Wrapped unmodifiable, like the list build makes.
            playlist.items = Collections.unmodifiableList(items);
            return playlist;
        }

        /**
         * A key that was null when written is absent, and reads back as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                // isNull is checked first so that a null entry written by save reads back as null
                // rather than as a string.
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }
    }
}

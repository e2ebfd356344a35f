/*
 * Keeps the offline cache item for each track URI: its state, whether a downloaded file exists,
 * the file name in the shared cache directory, a progress value and a display name. Items live in
 * an access-ordered map bounded by a capacity; going over it evicts the least recently used item
 * and deletes its file. save and load turn the whole map into a private index file and back,
 * mergeFrom folds another map in, and setState reports changes to an optional status listener.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import quran.tilawatequran.AlZainMohammadAhmad.CacheItem.CacheState;

/**
 * The audio cache of one cache file: the items by URI. The methods are synchronized because the
 * saver writes a map on its own thread and the screens' sync tasks change it from theirs, while
 * the service changes it on the main thread. A key the map does not know reads as state NONE, no
 * file and position -1; every setter creates the item first.
 */
public class AudioCacheMap {
    /**
     * Reports a file the map deleted itself, under the key of the item it belonged to.
     */
    public interface CacheDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared map that is never used as a cache. Its capacity of 0 keeps it empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are volatile and each is read once into a local, so they can be swapped from
     * any thread without taking the map's lock.
     */
    public volatile CacheManager.StatusListener statusListener;
    public volatile CacheDeleteCallback deleteCallback;

    /**
     * In access order, so the item used least recently is the one evicted when a new item would
     * go past the capacity. An evicted item's downloaded file is deleted.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument true puts the map in access order: get and put move an entry to the
        // most recent end, while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. Example with capacity 2: putting a third key makes the
                // size 3, so the eldest entry is removed and its file deleted. With capacity 0, as
                // for EMPTY, the entry just added is itself removed at once.
                if(size() <= capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        // Only items marked as having a file and carrying a non-empty file name have anything on
        // disk to remove.
        if(item.saved == false || item.fileName.length() <= 0)
            return;
        final File file = new File(getCacheDir(), item.fileName);
        // A file that is already gone also counts as deleted.
        final boolean success = file.delete() || file.exists() == false;
        final CacheDeleteCallback callback = deleteCallback;
        if(callback != null)
            callback.onFileDeleted(key, file.getAbsolutePath(), success);
    }

    /**
     * The item for the key, created in state NONE when the map does not have it. Its display name
     * is the last segment of the URI.
     */
    private CacheItem item(String key) {
        // Not synchronized itself; every caller already holds the map's lock.
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.empty();
            // getLastPathSegment is null for a URI with no path segments; the key itself is then
            // the name.
            item.displayName = Uri.parse(key).getLastPathSegment();
            if(item.displayName == null)
                item.displayName = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * The directory of the downloaded files: the app's own folder on the external storage, which
     * needs no storage permission from API 19 on.
     */
    public String getCacheDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/quran.tilawatequran.AlZainMohammadAhmad/files/audio";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item itself, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An empty item returned for an unknown key is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The status listener hears of every change of state, outside the lock.
     */
    public void setState(String key, CacheState state) {
        synchronized(this) {
            CacheItem item = item(key);
            // An unchanged state returns early, so the listener hears only real changes.
            if(item.state == state)
                return;
            item.state = state;
        }
        // Called after the lock is released, so a listener may call back into this map without
        // holding its monitor.
        final CacheManager.StatusListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        item(key).saved = hasFile;
    }

    /**
     * The full path of the item's file in the cache directory, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if(item == null || item.fileName.length() <= 0)
            return "";
        return new File(getCacheDir(), item.fileName).getAbsolutePath();
    }

    /**
     * Stores a file name from newFileName; getPath resolves it in the cache directory.
     */
    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A file name in the cache directory that neither a file nor another item has yet: the
     * item's display name, with "_1", "_2", ... before the extension while that name is taken.
     */
    public synchronized String newFileName(String key) {
        final String displayName = item(key).displayName;
        final int dot = displayName.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the base, so ".mp3" gets no separate extension.
        final String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        final String extension = dot > 0 ? displayName.substring(dot) : "";

        String fileName = displayName;
        // Both the disk and the items are checked, because an item can hold a name before its file
        // exists. Example: if "track.mp3" is taken, the result is "track_1.mp3", or "track_2.mp3"
        // if that is taken too.
        for(int i = 1; new File(getCacheDir(), fileName).exists() || isFileNameUsed(fileName); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    /**
     * Relies on the caller holding the lock. The asking item's own file name also counts as used.
     */
    private boolean isFileNameUsed(String fileName) {
        for(CacheItem item : items.values()) {
            if(fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Not synchronized: each step takes the lock on its own, and setState must notify outside it.
     */
    public void setProgress(String key, int progress, CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized String getDisplayName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.displayName : "";
    }

    /**
     * Copies the other map's items into this one; on the same key the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and only then is this map locked. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized(other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized(this) {
            // Only references are copied, so afterwards both maps share the same CacheItem
            // objects. putAll also moves merged keys to the most recent end, and going over this
            // map's capacity evicts its least recently used items and deletes their files.
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the index file in the app's private files: the item count, then for each item its
     * key, state name, file flag, file name, saved position and display name.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The count comes first so load knows how many records follow.
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // The state is stored by its enum name, so renaming a constant makes older files
                // fail in load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
                out.writeUTF(item.displayName);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads an index file written by save into this map. A missing file throws
     * FileNotFoundException.
     */
    public synchronized void load(Context context, String filename) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            // Records are read back in the order save wrote them. Loading into a map that already
            // has items adds to them and replaces items under the same key.
            for(int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = CacheItem.empty();
                // An unknown name makes valueOf throw IllegalArgumentException rather than
                // IOException.
                item.state = CacheState.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.displayName = in.readUTF();
                // Each put can evict, so from a file with more records than the capacity only the
                // last ones stay, and the files of the others are deleted.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }
}

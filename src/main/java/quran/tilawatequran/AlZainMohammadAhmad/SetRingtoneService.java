/*
 * Runs on an IntentService worker thread. It reads the track extra, picks the public folder for
 * the chosen sound type, registers a new audio entry in the media store, copies the track's bytes
 * into it, and makes that entry the system default. Before API 29 the bytes go to a file before
 * the insert; from API 29 they go into the store's output stream after it.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies a track into the media store, in the shared folder of its sound type, and makes it the
 * default ringtone, notification sound or alarm. The result goes out as a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String BASE = "quran.tilawatequran.AlZainMohammadAhmad.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
    static final String BROADCAST_ERROR = BASE + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than ringtone or notification goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // action starts as ERROR, so a failed insert or an IOException leaves it unchanged and
        // ERROR is broadcast.
        String action = BROADCAST_ERROR;
        try {
            ContentValues values = new ContentValues();
            // The last segment of the item's uri serves as both the display name and the file
            // name.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(item.uri).getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of these three flags is true for each of the three known types.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From API 29 the media store makes the file in the folder it is given; before, the
            // copy is written to the shared folder first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
                file.getParentFile().mkdirs();
                // The bytes are written before the insert, and DATA then points the new entry at
                // that file.
                Playlist.copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // insert returns null when no entry can be made, and the track is then not set.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29 the entry exists first, and the bytes are streamed into it
                    // through the content resolver.
                    Playlist.copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Neither broadcast carries extras, so receivers learn only whether it succeeded.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist folder, any other track from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        return item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
    }
}

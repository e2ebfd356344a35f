package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    /**
     * The running service, so the playlist managers' static hooks can reach it.
     */
    private static volatile AudioService runningService;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread after it loaded a playlist file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread after it expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes a list with tracks when it plays the list with that id. Without
     * a running service nothing happens.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null && newPlaylist.size() > 0) {
            service.handler.post(() -> {
                Playlist current = service.playlist;
                if (current != null && TextUtils.equals(current.id, newPlaylist.id)) {
                    service.setPlaylist(newPlaylist);
                }
            });
        }
    }
}

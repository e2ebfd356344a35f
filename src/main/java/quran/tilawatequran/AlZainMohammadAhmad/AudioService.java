/*
 * Plays one playlist at a time with a single MediaPlayer. Requests arrive through onStartCommand,
 * and bound screens call the public getters and setters directly; playlist managers reach the
 * running instance through static hooks that post new lists to the main thread. A PLAY for a list
 * the service does not hold sends the manager's load intent and waits, and runs once takePlaylist
 * receives that list. Each track goes from Preparing to Playing or Paused and ends Stopped;
 * setState mirrors every change into the playlist, broadcasts it and moves the service into or out
 * of the foreground.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it through a {@link ServiceBinder}, hand it
 * their playlist and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS requests. It answers with
 * local broadcasts and keeps the shared playlist's current index and player state up to date.
 * While a track plays it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * The names travel in the STATE extra and are read back with valueOf.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Screens do not build these actions themselves; they read them through getPlayAction and its
     * siblings.
     */
    private static final String ACTION_BASE = "quran.tilawatequran.AlZainMohammadAhmad.audio.action.";
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, added in broadcast, so receivers must register
     * their filters with that category.
     */
    private static final String BROADCAST_BASE = "quran.tilawatequran.AlZainMohammadAhmad.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_BASE = "quran.tilawatequran.AlZainMohammadAhmad.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_BASE + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_BASE + "CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    private static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * One id for the playing notification, so each startForeground replaces the previous
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so the playlist managers' static hooks can reach it.
     */
    private static volatile AudioService runningService;

    /**
     * Which screen's player owns the service (0 for the audio player, 2 for the podcast screens).
     * It is sent back as PLAYER_TYPE with every state change.
     */
    public int playerType;
    /**
     * Index, in the playlist, of the track the player is on; -1 before the first track.
     */
    public volatile int trackIndex = -1;

    /**
     * Bound to the main looper, so takePlaylist, posted here from a playlist manager's worker
     * thread, runs on the main thread with the rest of the service's state changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread and may be read from other threads.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * An empty item until the first track, never null.
     */
    private volatile AudioItem currentItem = AudioItem.empty();
    private volatile boolean streaming;
    private volatile boolean playingFromCache;
    private String nowPlayingText;
    private MediaPlayer player;
    /**
     * True while the player is prepared on the current track, so it has a duration and position.
     */
    private boolean prepared;
    /**
     * Where a track being prepared starts, or -1 for its beginning.
     */
    private int seekPosition = -1;
    private boolean autoStart;
    /**
     * A PLAY request that waits for its playlist to be loaded.
     */
    private Intent pendingPlay;

    /**
     * The playlist manager could not load the list a PLAY waits for.
     */
    private final BroadcastReceiver playlistLoadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playlistNotLoaded();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so handOver reaches only a live instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26 on, a notification channel must exist before startForeground can post to it;
        // creating an existing channel again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // Drops any waiting PLAY and unregisters the load-failure receiver, so no callback reaches
        // a destroyed service.
        stopWaitingForPlaylist();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is ignored unless a track is playing; a track still being prepared keeps
            // preparing. The position broadcast afterwards lets screens show where playback
            // paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT advances as a manual step and PREVIOUS steps back; both start the new track
            // from its beginning.
            playTrack(playlist.advance(Playlist.AdvanceReason.MANUAL), -1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            playTrack(playlist.previous(), -1);
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold, with a load intent, waits for that
     * list. Otherwise the track at TRACK_INDEX (the playlist's current one when absent, the first
     * for -1) is played from SEEK_TO; the track the player is already on resumes instead of
     * starting over.
     */
    private void play(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: with list "A" held, a PLAY for "B" with a load intent waits. A PLAY for "A"
        // plays at once even when it carries a load intent, and a PLAY without a load intent uses
        // whatever list is held.
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
            waitForPlaylist(intent, loadIntent);
            return;
        }
        // With no list and nothing to wait for, the request is dropped silently.
        if (playlist == null) {
            return;
        }
        // A missing PLAYER_TYPE keeps the previous owner.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Resuming needs the same index and an equal item, so a reloaded list whose track at that
        // index changed starts over. While the track is still being prepared, only the seek is
        // recorded, and onPrepared starts playback.
        if (state != PlaybackState.Stopped && index == trackIndex && currentItem.equals(playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index, seekTo);
        }
    }

    /**
     * Prepares the track at index; an index with no item is ignored. Asset tracks are read from
     * the playlist folder in the app's assets, every other track from its uri: a URL is streamed
     * unless the offline cache holds its downloaded file, which is played instead; a local path is
     * a downloaded file.
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The new item and index are set before any broadcast, so the state change below already
        // carries the new track.
        currentItem = item;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        seekPosition = seekTo;
        // Only network URLs are looked up in the offline cache; other uris are used as they are.
        String downloadedPath = URLUtil.isNetworkUrl(item.uri) ? AudioCacheService.getDownloadedPath(item.uri) : null;
        // Example: an http track that is not yet downloaded is streamed. Once downloaded, the same
        // track plays from its file with streaming false and playingFromCache true, as a
        // LOCAL_FILE path does.
        streaming = URLUtil.isNetworkUrl(item.uri) && downloadedPath == null;
        playingFromCache = !streaming && item.trackType != AudioItem.TrackType.ASSET;
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        // One player is created on first use and kept; reset clears the previous track's data
        // source so a new one can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        player.reset();
        prepared = false;
        // Preparing is set before prepareAsync, and onPrepared starts playback only while the
        // state is still Preparing. A stop in between therefore keeps the track from starting.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (item.trackType == AudioItem.TrackType.ASSET) {
                // Asset uris are relative to the playlist's folder inside the assets.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed at once.
                descriptor.close();
            } else {
                player.setDataSource(downloadedPath != null ? downloadedPath : item.uri);
            }
            // Preparing asynchronously keeps the main thread free while a stream connects;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Playback starts once prepared, unless the track was stopped meanwhile.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (seekPosition >= 0) {
            // A seek requested before preparation is applied now, then cleared so it is not
            // applied to the next track.
            mediaPlayer.seekTo(seekPosition);
            seekPosition = -1;
        }
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; without one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        // An index of -1, from advance or for a missing list, stops playback.
        int index = list != null ? list.advance(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (index != -1) {
            playTrack(index, -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion, which would try to advance.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    private void stop() {
        if (player != null) {
            // Reset rather than released: the player is kept for the next track and released only
            // in onDestroy.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; screens that are still bound keep the service alive
        // until they unbind.
        stopSelf();
    }

    /**
     * Stopped is sent before ERROR, so a screen that blanks its title on Stopped still shows the
     * error message.
     */
    private void fail() {
        // The message names the current title, or the uri when the track has no title.
        String message = getString(R.string.error_playing_track, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Sends the playlist manager's load intent. The list arrives through onPlaylistLoaded; the
     * manager's PLAYLIST_NOT_LOADED or ERROR broadcast ends the wait instead.
     */
    private void waitForPlaylist(Intent intent, PendingIntent loadIntent) {
        // Cancelling any earlier wait first means only the newest PLAY waits and the receiver is
        // never registered twice.
        stopWaitingForPlaylist();
        pendingPlay = intent;
        // Auto-start is turned on for each new wait; a screen that hands over its own list can
        // clear it before the list arrives.
        autoStart = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // The failure actions are built from the manager's prefix: with prefix p they are p +
        // "broadcast.PLAYLIST_NOT_LOADED" and p + "broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadFailedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once, as a failed load would.
            playlistNotLoaded();
        }
    }

    /**
     * The waiting PLAY is dropped with an ERROR broadcast; whatever plays goes on.
     */
    private void playlistNotLoaded() {
        stopWaitingForPlaylist();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playlist_not_loaded)));
    }

    private void stopWaitingForPlaylist() {
        pendingPlay = null;
        broadcastManager.unregisterReceiver(playlistLoadFailedReceiver);
    }

    /**
     * Runs on the main thread. A list with the id of the one being played, or of the one a PLAY
     * waits for, replaces the service's list and is put on the track the player is on, found as an
     * item or else by its uri, as the screens look it up. The waiting
     * PLAY then runs, unless a screen has set auto-start off since.
     */
    private void takePlaylist(Playlist newPlaylist) {
        Intent waiting = pendingPlay;
        // The awaited list is matched only by its id.
        boolean awaited = waiting != null && TextUtils.equals(waiting.getStringExtra(EXTRA_PLAYLIST_ID), newPlaylist.id);
        Playlist current = playlist;
        // A list whose id is neither held nor awaited is ignored entirely.
        if (awaited || (current != null && TextUtils.equals(current.id, newPlaylist.id))) {
            // Matching by equal item first, then by uri, finds the track even when the reloaded
            // copy differs in other fields such as its title. When neither matches, the new list
            // keeps its own current index and trackIndex is left alone.
            int index = newPlaylist.indexOfItem(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                trackIndex = index;
            }
            // The new list takes on the player's state, since setState only updates the list the
            // service already holds.
            newPlaylist.playerState = state;
            setPlaylist(newPlaylist);
            if (awaited) {
                // The wait is cleared before the request is replayed. Since the held list now has
                // the awaited id, play goes straight to the track instead of waiting again.
                stopWaitingForPlaylist();
                if (autoStart) {
                    play(waiting);
                }
            }
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
        // Only Playing keeps the service in the foreground; Preparing, Paused and Stopped remove
        // the notification and leave the foreground.
        if (newState == PlaybackState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentText(getString(R.string.app_name))
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
    }

    private void broadcastPosition() {
        // Reads the player directly, so this is only sent once the player exists.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition())
                .putExtra(EXTRA_FILE, currentItem.uri));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty when the service has no list.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without starting playback; the track being played goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the player nor trackIndex is touched, and the list's own current index is not
        // realigned here.
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY that waits for its playlist starts once the list arrives. Such a PLAY sets it;
     * a screen that hands over its own list sets it off to play from its list instead.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    /**
     * True while the player is prepared on a track, playing or paused, so duration and position
     * are known.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * The current track's title (its uri when it has none), or the no-track text while stopped.
     */
    public String getNowPlayingText() {
        // When stopped, the no-track text is shown even though the last title is still kept.
        return state != PlaybackState.Stopped ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getDuration() {
        // Until the track is prepared the player has no duration, so -1 is returned instead of
        // asking the player.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from a URL.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when the current track comes from a downloaded file.
     */
    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /**
     * The track the player is on; an empty item before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the defaults are sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is kept by the playlist; without one there is nothing to set.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * A track still being prepared starts at the position instead.
     */
    public void seekTo(int milliseconds) {
        // Before preparation the position is stored and onPrepared seeks there; a later call
        // overwrites an earlier one.
        if (prepared) {
            player.seekTo(milliseconds);
        } else {
            seekPosition = milliseconds;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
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
        // Null and empty lists are never handed over, so the service never switches to a list with
        // no tracks.
        if (service != null && newPlaylist != null && newPlaylist.size() > 0) {
            // Posted rather than called, so takePlaylist runs on the main thread and not on the
            // manager's worker thread.
            service.handler.post(() -> service.takePlaylist(newPlaylist));
        }
    }
}

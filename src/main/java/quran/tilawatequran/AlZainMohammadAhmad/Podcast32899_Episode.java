/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, time labels, a
 * status line, and menu actions to stream, download, cancel, rewind and delete. In onStart it
 * binds to AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The shared state is
 * the playlist, trackIndex and the two service references: loadTrack fills the views for
 * trackIndex, and playWithMode sends PLAY intents carrying TRACK_INDEX and SEEK_TO. Service
 * broadcasts then drive the buttons, the blinking time label, the seek bar and the status text,
 * but only for the item at trackIndex.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import quran.tilawatequran.AlZainMohammadAhmad.AudioService.PlaybackState;
import quran.tilawatequran.AlZainMohammadAhmad.CacheItem.CacheState;

/**
 * Detail screen for a single track. trackIndex picks the item shown, and the playlist reference
 * may be swapped for the audio service's own instance when both have the same id, so later checks
 * on the current index read the service's state.
 */
public class Podcast32899_Episode extends AndromoActivity {
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag that gates the download, download-and-play and cancel entries in both menus. It
     * is read in onCreateContextMenu and onPrepareOptionsMenu only.
     */
    private static boolean downloadsAllowed;
    /**
     * Position of the podcast list class within activity_000_classes, searched in onCreate and
     * passed to AppNames.getName in loadTrack; -1 until found, and it stays -1 if there is no
     * match.
     */
    int parentIndex;
    private Playlist playlist;
    /**
     * -1 means no track is loaded yet. It is saved under "Track" in onSaveInstanceState and read
     * back in onCreate.
     */
    private int trackIndex;
    private AudioService audioService;
    /**
     * True only after the connection delivered a non-null service; startAndBind checks it to avoid
     * binding a second time.
     */
    private boolean audioServiceBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart binds once per start and
     * onStop knows unbindService must be called even if the connection never arrived.
     */
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    /**
     * Set by the cache connection even when its reference is empty; onStart checks it before
     * re-selecting the cache files.
     */
    private boolean cacheServiceBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and moved to the toolbar or
     * removed.
     */
    private boolean shareEnabled;
    /**
     * These four are captured each time onCreateOptionsMenu runs and stay null until then, so
     * every caller checks them for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references below are looked up lazily; statusView and seekBar are cleared in onStop so
     * they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView statusView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blinker tick applies. It starts false, so the first tick after a
     * pause hides the label.
     */
    private boolean blinkVisible;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Read from PodcastPreferences in each onStart; STREAM until the first onStart. The play
     * button and context entry 15 use it.
     */
    private PlayMode playMode;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler;
    private int toolbarColor;
    private int accentColor;
    /**
     * Started when the service reports Paused and stopped on Playing, Stopped and Preparing.
     */
    private Blinker blinker;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Reposts itself on the seek bar every second while the service plays; updateProgress is what
     * starts the loop.
     */
    private Runnable progressUpdater;

    /**
     * The connections are built once here, so the same objects reach both bindService and
     * unbindService.
     */
    public Podcast32899_Episode() {
        this.parentIndex = -1;
        this.trackIndex = -1;
        this.shareEnabled = false;
        this.playMode = PlayMode.STREAM;
        this.handler = new Handler();
        this.accentColor = 0xDFFFFFFF;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // If the binder's reference yields null, the connection is ignored and
                // audioServiceBound stays false.
                Podcast32899_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (Podcast32899_Episode.this.audioService == null) {
                    return;
                }
                Podcast32899_Episode.this.audioServiceBound = true;
                // Draws the seek bar and buttons from the live service before the playlists are
                // reconciled.
                Podcast32899_Episode.this.updateProgress();
                if (Podcast32899_Episode.this.playlist != null) {
                    // Three cases decide the service's playlist: an empty service gets this
                    // screen's list; one with the same id is adopted here, so current index and
                    // state come from the service; a different list is replaced only when it is
                    // not preparing, playing or paused, so another playlist that is playing is not
                    // interrupted.
                    final Playlist servicePlaylist = Podcast32899_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast32899_Episode.this.audioService.setPlaylist(Podcast32899_Episode.this.playlist);
                        Podcast32899_Episode.this.audioService.playerType = 2;
                    }
                    else if (Podcast32899_Episode.this.playlist.hasSameId(servicePlaylist)) {
                        Podcast32899_Episode.this.playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playerState != PlaybackState.Preparing && servicePlaylist.playerState != PlaybackState.Playing && servicePlaylist.playerState != PlaybackState.Paused) {
                        Podcast32899_Episode.this.audioService.setPlaylist(Podcast32899_Episode.this.playlist);
                        Podcast32899_Episode.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the newly
                    // bound service.
                    Podcast32899_Episode.this.supportInvalidateOptionsMenu();
                    // When the service is paused on the very track shown here, the time label
                    // blinks.
                    if (Podcast32899_Episode.this.audioService != null && Podcast32899_Episode.this.playlist.getCurrentIndex() == Podcast32899_Episode.this.trackIndex && Podcast32899_Episode.this.audioService.getPlayerState() == PlaybackState.Paused) {
                        final AudioItem currentItem = Podcast32899_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.equals(Podcast32899_Episode.this.audioService.getCurrentItem())) {
                            Podcast32899_Episode.this.startBlinking();
                        }
                    }
                }
                else {
                    // No playlist yet: adopt the service's list only if it is non-empty, of player
                    // type 2, and was started from this screen class or one whose name contains
                    // its classNameFragment; then show its current track.
                    final Playlist servicePlaylist = Podcast32899_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast32899_Episode.this.audioService.playerType == 2) {
                        final String className = Podcast32899_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.detailActivityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                            Podcast32899_Episode.this.playlist = servicePlaylist;
                            Podcast32899_Episode.this.loadTrack(Podcast32899_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clearing the reference makes every other method treat the audio service as
                // absent until the next bind.
                Podcast32899_Episode.this.audioServiceBound = false;
                Podcast32899_Episode.this.audioService = null;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Unlike the audio connection, cacheServiceBound is set even when the reference is
                // empty.
                Podcast32899_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast32899_Episode.this.cacheServiceBound = true;
                if (Podcast32899_Episode.this.cacheService != null) {
                    // Merges audio_cache.dat into the service, then selects this podcast's cache
                    // file; onStart repeats the same pair when the service is already bound.
                    Podcast32899_Episode.this.cacheService.loadAndMerge("audio_cache.dat");
                    Podcast32899_Episode.this.cacheService.selectCache("Podcast32899_cache.dat");
                    // With no playlist yet, nothing else is done here; loadTrack reads the cache
                    // once a playlist arrives.
                    if (Podcast32899_Episode.this.playlist != null) {
                        final AudioItem item = Podcast32899_Episode.this.playlist.getItem(Podcast32899_Episode.this.trackIndex);
                        if (item != null) {
                            Podcast32899_Episode.this.updateCacheStatus(item.uri);
                            boolean onThisTrack = false;
                            if (Podcast32899_Episode.this.audioService != null) {
                                // onThisTrack is true when the service is on this exact
                                // track. In that case its live position is used, and the
                                // saved one is not restored over it.
                                onThisTrack = (Podcast32899_Episode.this.playlist.hasSameId(Podcast32899_Episode.this.audioService.getPlaylist()) && Podcast32899_Episode.this.audioService.trackIndex == Podcast32899_Episode.this.trackIndex);
                            }
                            if (!onThisTrack) {
                                Podcast32899_Episode.this.restoreProgress(item.uri);
                            }
                        }
                        // Download, cancel and delete visibility depends on cache state, so it is
                        // refreshed once the cache is known.
                        Podcast32899_Episode.this.updateMenuItems();
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast32899_Episode.this.cacheServiceBound = false;
                Podcast32899_Episode.this.cacheService = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible. Invisible
        // keeps its layout space, so the row does not jump.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Podcast32899_Episode.this.currentTimeView != null) {
                    final TextView timeView = Podcast32899_Episode.this.currentTimeView;
                    int visibility;
                    // The flag is read before it is flipped, so the label alternates invisible,
                    // visible, invisible on successive ticks.
                    if (Podcast32899_Episode.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Podcast32899_Episode.this.blinkVisible = !Podcast32899_Episode.this.blinkVisible;
                }
            }
        });
        // Runs only while a seek bar and service exist and the service is playing or paused.
        // Progress is drawn only when the service is on this exact track, and the loop reposts
        // itself only while playing, so a pause ends it after one more update.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast32899_Episode.this.seekBar != null && Podcast32899_Episode.this.audioService != null && ( Podcast32899_Episode.this.audioService.isPlaying() || Podcast32899_Episode.this.audioService.isPaused() ) ) {
                    boolean onThisTrack = false;
                    if (Podcast32899_Episode.this.playlist != null) {
                        onThisTrack = (Podcast32899_Episode.this.playlist.hasSameId(Podcast32899_Episode.this.audioService.getPlaylist()) && Podcast32899_Episode.this.audioService.trackIndex == Podcast32899_Episode.this.trackIndex);
                    }
                    if (onThisTrack) {
                        final int position = Podcast32899_Episode.this.audioService.getCurrentPosition();
                        // Zero or negative positions show 0:00 instead of a formatted time.
                        if (position > 0) {
                            Podcast32899_Episode.this.seekBar.setProgress(position);
                            Podcast32899_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                        }
                        else {
                            Podcast32899_Episode.this.seekBar.setProgress(0);
                            Podcast32899_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    if (Podcast32899_Episode.this.audioService.isPlaying()) {
                        Podcast32899_Episode.this.seekBar.postDelayed(Podcast32899_Episode.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Lazy lookup; the field is cleared in onStop, so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * Prefers the cache service's status for url. The fallback is used only when that status is
     * NONE or no cache service is bound. Example: a downloaded file gives DOWNLOADED even when the
     * fallback is PLAYING.
     */
    private CacheState resolveCacheState(final String url, final CacheState fallback) {
        CacheState state;
        if (this.cacheService != null) {
            state = this.cacheService.getState(url);
        }
        else {
            state = CacheState.NONE;
        }
        if (state != CacheState.NONE) {
            return state;
        }
        return fallback;
    }
    
    /**
     * color == -1 means "take the colour from the toolbar_theme attribute". Any other value is used
     * as the accent directly. A theme attribute that does not resolve keeps the previous accent.
     */
    private void applyAccentColor(final int color) {
        // Example: onToolbarSwatchReady with textColor -1 resolves toolbar_theme; if it resolves
        // to 0 the accent stays at its constructor value.
        if (color == -1) {
            final int resolveAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.accentColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, resolveAttr));
            }
        }
        else {
            this.accentColor = color;
        }
        // SRC_IN draws the accent only where the icon has pixels, so the icon shape is kept; the
        // text views take the accent as text colour, and each missing view is skipped.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.status_text);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
        final TextView textView4 = (TextView)this.findViewById(R.id.track_text);
        if (textView4 != null) {
            textView4.setTextColor(this.accentColor);
        }
        final TextView textView5 = (TextView)this.findViewById(R.id.date_text);
        if (textView5 != null) {
            textView5.setTextColor(this.accentColor);
        }
    }
    
    /**
     * startService comes first, so the service keeps running after this activity unbinds.
     */
    private void startAndBind(final Intent intent) {
        this.startService(intent);
        // Once bound, the intent reaches the service through startService alone and the screen
        // only redraws its progress.
        if (!this.audioServiceBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateProgress();
        }
    }
    
    /**
     * Uses group 0 and order 0. A menu that already has the id is left alone, so an entry is never
     * added twice.
     */
    private static void addMenuItemIfAbsent(final ContextMenu contextMenu, final int itemId, final int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }
    
    /**
     * STOPPED and READY clear the line; every other state shows its label from getLabel.
     */
    private void showCacheStatus(final CacheState cacheState) {
        if (this.statusView == null) {
            this.statusView = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            // Empty text here still keeps the view, so later status messages reuse it.
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                this.statusView.setText("");
            }
            else {
                this.statusView.setText(cacheState.getLabel(this));
            }
        }
    }
    
    /**
     * Chooses how to start the shown track. Local files and assets play at once; remote items play
     * from the cache if a copy exists, stream when the mode is STREAM, and otherwise start a
     * download that plays when it finishes. Live streams and items that cannot be downloaded
     * return without doing anything.
     */
    private void playWithMode(final PlayMode playMode) {
        // No playlist or an invalid trackIndex makes the call a no-op.
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // The service receives the playlist before the PLAY intent, so its TRACK_INDEX extra
        // refers into this list; auto start is switched on as well.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoStart(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }
        // This branch handles remote items and always returns; the code after it is reached only
        // for local files and assets.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (item.trackType.isLiveStream() || !item.isDownloadable()) {
                return;
            }
            // Remote playback needs the bound cache service to decide between cache, stream and
            // download, so without it only an error toast is shown.
            if (this.cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached copy exists: play it from the seek bar's position, and store that position
            // in the cache first so it is remembered.
            if (this.cacheService.hasFile(item.uri)) {
                final Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
                final int seekPosition = this.getSeekPosition();
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_TO", seekPosition);
                this.cacheService.setProgress(item.uri, seekPosition);
                CacheState cacheState;
                // The status says STREAMING only if the service is already streaming this same
                // item; otherwise it says PLAYING.
                if (this.audioService != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                    cacheState = CacheState.STREAMING;
                }
                else {
                    cacheState = CacheState.PLAYING;
                }
                this.showCacheStatus(cacheState);
                this.startAndBind(intent);
            }
            else if (playMode == PlayMode.STREAM) {
                // Streaming starts from the seek bar position, which is also saved in the cache.
                final Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
                final int seekPosition2 = this.getSeekPosition();
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_TO", seekPosition2);
                this.cacheService.setProgress(item.uri, seekPosition2);
                CacheState cacheState2;
                // If the service already plays this item from the cache the label is PLAYING,
                // otherwise STREAMING.
                if (this.audioService != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                    cacheState2 = CacheState.PLAYING;
                }
                else {
                    cacheState2 = CacheState.STREAMING;
                }
                this.showCacheStatus(cacheState2);
                this.startAndBind(intent);
            }
            else if (this.canStartDownload(item.uri)) {
                // Reached only when canStartDownload allowed it, so a queued, downloading,
                // downloaded or playing item starts no new download.
                final String fileUrl = item.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                    // Downloads need external storage; without it a toast is shown and nothing is
                    // queued.
                    if (!StorageChecker.isStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The current seek position is saved before the download so playback starts
                    // there afterwards.
                    this.cacheService.setProgress(item.uri, this.getSeekPosition());
                    // The cache service sends the pending play intent once the download completes,
                    // which starts playback.
                    if (!this.cacheService.download(fileUrl, false, true, Podcast32899.pendingPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodeGenerator.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return;
        }
        // Local file or asset: PLAY intent at once, and the cache service, if bound, records the
        // start position.
        final Intent intent2 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
        intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", this.trackIndex);
        intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
        final int seekPosition3 = this.getSeekPosition();
        intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_TO", seekPosition3);
        if (this.cacheService != null) {
            this.cacheService.setProgress(item.uri, seekPosition3);
        }
        this.showCacheStatus(CacheState.PLAYING);
        this.startAndBind(intent2);
    }
    
    /**
     * Exactly one of play and pause is visible, and the container's click goes to the matching
     * listener.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The three views are looked up once and kept in fields.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        // The container's click is swapped on every call, so tapping the row does what the visible
        // button shows.
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener((playing ? this.pauseClickListener : this.playClickListener));
        }
        if (this.playButton != null) {
            int visibility;
            if (playing) {
                // GONE means the hidden button takes no space.
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton != null) {
            int visibility2;
            if (playing) {
                visibility2 = View.VISIBLE;
            }
            else {
                visibility2 = View.GONE;
            }
            this.pauseButton.setVisibility(visibility2);
        }
    }
    
    /**
     * False without a cache service. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new
     * download; every other state, including NONE, allows it.
     */
    private boolean canStartDownload(final String url) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheState status = this.cacheService.getState(url);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }
    
    /**
     * Fills the screen for trackIndex. An index with no item returns before trackIndex changes, so
     * the previous track stays shown; otherwise title, position, date, description, cache status,
     * saved position and duration are set, followed by menus and playback visuals.
     */
    private void loadTrack(final int trackIndex) {
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;
        final String title = item.title;
        final String description = item.description;
        String dateText;
        // Example: a parseable date is shown relative to now at minute resolution with abbreviated
        // units and month; text that does not parse is shown as given, and an empty date hides the
        // view.
        if (item.dateText != null && item.dateText.length() > 0) {
            final Date parse = DateParser.parse(item.dateText);
            final Date date = new Date();
            if (parse != null) {
                dateText = DateUtils.getRelativeTimeSpanString(parse.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateText = item.dateText;
            }
        }
        else {
            dateText = "";
        }
        final TextView textView = (TextView)this.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.track_text);
        // Example: trackIndex 2 in a playlist of 10 passes 3 and 10 to the x_of_y string.
        if (this.trackIndex != -1 && this.playlist != null) {
            if (textView2 != null) {
                textView2.setText(this.getString(R.string.x_of_y, new Object[] { this.trackIndex + 1, this.playlist.size() }));
                textView2.setVisibility(View.VISIBLE);
            }
        }
        else if (textView2 != null) {
            textView2.setVisibility(View.GONE);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (textView3 != null) {
                textView3.setText(dateText);
                textView3.setVisibility(View.VISIBLE);
            }
        }
        else if (textView3 != null) {
            textView3.setVisibility(View.GONE);
        }
        final TextView textView4 = (TextView)this.findViewById(R.id.description_text);
        if (textView4 != null) {
            String text;
            // A null description shows the no_description string; an empty one is shown as is.
            if (description == null) {
                text = this.getString(R.string.no_description);
            }
            else {
                text = description;
            }
            textView4.setText(text);
        }
        final TextView textView5 = (TextView)this.findViewById(R.id.artist_heading);
        final View viewById = this.findViewById(R.id.artist_line);
        final TextView textView6 = (TextView)this.findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (textView5 != null) {
                textView5.setVisibility(View.VISIBLE);
            }
            if (viewById != null) {
                viewById.setVisibility(View.VISIBLE);
            }
            if (textView6 != null) {
                textView6.setText("");
                textView6.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView5 != null) {
                textView5.setVisibility(View.GONE);
            }
            if (viewById != null) {
                viewById.setVisibility(View.GONE);
            }
            if (textView6 != null) {
                textView6.setVisibility(View.GONE);
            }
        }
        // The status line comes from the cache, and the download bar stays visible only while this
        // url is DOWNLOADING.
        this.updateCacheStatus(item.uri);
        if (this.getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        // Saved cache position is applied first; updateProgress can later replace it with the live
        // position.
        this.restoreProgress(item.uri);
        // The seek bar max is in thousandths of the item's seconds, e.g. 95 gives 95000, the same
        // unit as the positions set from the service. A duration of 0 leaves label and max
        // unchanged.
        if (item.durationSeconds > 0) {
            this.setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.durationSeconds * 1000);
            }
        }
        // These three read the new trackIndex, so they must run after it is set.
        this.updateGoToCurrentTrackVisibility();
        this.updateMenuItems();
        this.syncPlaybackState();
        this.getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppNames.getName(this, this.parentIndex)).append(")");
    }
    
    /**
     * True when the service plays this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }
    
    private boolean isDownloading(final String url) {
        return this.cacheService != null && this.cacheService.getState(url) == CacheState.DOWNLOADING;
    }
    
    /**
     * Compares only the playlist's own current index; no service is needed.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }
    
    /**
     * Used to offer cancel in the context menu, where a queued download counts as cancellable.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheState status = this.cacheService.getState(url);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }
    
    /**
     * Same test as the onThisTrack checks elsewhere: same playlist id and the service's trackIndex
     * equal to the shown one.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
    }
    
    /**
     * Null or empty urls never match, so the empty string from getCurrentItemUrl never matches an
     * empty broadcast extra.
     */
    private boolean isCurrentItem(final String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentItemUrl());
    }
    
    /**
     * NONE without a bound cache service.
     */
    private CacheState getCacheStatus(final String url) {
        CacheState status;
        if (this.cacheService != null) {
            status = this.cacheService.getState(url);
        }
        else {
            status = CacheState.NONE;
        }
        return status;
    }
    
    /**
     * Pauses only when the service is on this exact track; otherwise the tap does nothing. The
     * cache state is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setState(this.getCurrentItemUrl(), CacheState.PAUSED);
            }
            this.startService(new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }
    
    /**
     * Zero when the seek bar view is missing; playWithMode sends this as SEEK_TO.
     */
    private int getSeekPosition() {
        int position;
        if (this.getSeekBar() != null) {
            position = this.seekBar.getProgress();
        }
        else {
            position = 0;
        }
        return position;
    }
    
    /**
     * Writes free text, unlike showCacheStatus which maps a state to its label.
     */
    private void showStatusMessage(final String text) {
        if (this.statusView == null) {
            this.statusView = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex; every receiver compares
     * broadcast urls against this value.
     */
    private String getCurrentItemUrl() {
        String fileUrl = "";
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                fileUrl = item.uri;
            }
        }
        return fileUrl;
    }
    
    /**
     * Without a cache service the previous status text is left in place.
     */
    private void updateCacheStatus(final String url) {
        if (this.cacheService != null) {
            this.showCacheStatus(this.cacheService.getState(url));
        }
    }
    
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only a positive saved position is applied; 0 leaves the seek bar as it is.
     */
    private void restoreProgress(final String url) {
        if (this.cacheService != null) {
            final int savedPosition = this.cacheService.getProgress(url);
            if (savedPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(savedPosition);
                this.setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }
    
    private void updateGoToCurrentTrackVisibility() {
        if (this.goToCurrentTrackItem != null) {
            final boolean visible = this.goToCurrentTrackItem.isVisible();
            // Shown when a service is bound, a track is loaded, the service plays this playlist
            // and its current track is a different one.
            final boolean showGoToCurrent = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            // The menu is invalidated only on a change, which avoids rebuilding it on every
            // broadcast.
            if (visible != showGoToCurrent) {
                this.goToCurrentTrackItem.setVisible(showGoToCurrent);
                this.supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Keeps download, cancel and delete in step with the cache. Without cache service or playlist
     * all three are hidden; the menu is invalidated only if some visibility actually changed.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        else {
            final String currentItemUrl = this.getCurrentItemUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // The item can be downloaded and has no cached copy yet. Download and cancel
            // depend on it.
            final boolean downloadableNotCached = item != null && item.isDownloadable() && !this.cacheService.hasFile(currentItemUrl);
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                // Download needs a downloadable, uncached item whose state still allows a new
                // download.
                final boolean showDownload = downloadableNotCached && this.canStartDownload(currentItemUrl);
                if (visible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    menuChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible2 = this.cancelDownloadItem.isVisible();
                // Here cancel needs the state DOWNLOADING; onPrepareOptionsMenu also accepts
                // QUEUED when it runs.
                final boolean showCancel = downloadableNotCached && this.isDownloading(currentItemUrl);
                if (visible2 != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    menuChanged = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible3 = this.deleteItem.isVisible();
                // Delete is offered only when a cached copy of a downloadable item exists.
                final boolean showDelete = item != null && item.isDownloadable() && this.cacheService.hasFile(currentItemUrl);
                if (visible3 != showDelete) {
                    this.deleteItem.setVisible(showDelete);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Applies the service's current state to buttons, blinker and status line. Paused blinks the
     * time label, while playing, stopped and preparing keep it steady.
     */
    private void syncPlaybackState() {
        // Without a bound service nothing changes.
        if (this.audioService != null) {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            final PlaybackState state = this.audioService.getPlayerState();
            if (state == PlaybackState.Playing) {
                this.updateProgress();
                this.stopBlinking();
                this.showCacheStatus(this.resolveCacheState(this.getCurrentItemUrl(), CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                this.startBlinking();
                this.showCacheStatus(CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                this.resetProgress();
                this.stopBlinking();
                this.showCacheStatus(this.resolveCacheState(this.getCurrentItemUrl(), CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                // Preparing shows "buffering" only for a downloadable item without a cached copy,
                // or when no cache service is bound; otherwise the status line is left as it was.
                this.stopBlinking();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.hasFile(item.uri))) {
                        this.showStatusMessage(this.getString(R.string.buffering));
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Used when playback stops, so the next start shows position zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Draws the seek bar and time labels. If the service has a track and is on this one, its
     * duration and live position are used and the per-second updater starts while playing;
     * otherwise the cache's saved position is shown. A new seek listener is installed on each
     * call.
     */
    private void updateProgress() {
        // Looked up again on every call, not lazily, since onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }
        final boolean onThisTrack = this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
        if (this.audioService.hasTrack() && onThisTrack) {
            // The service's duration replaces the max set by loadTrack from durationSeconds.
            this.seekBar.setMax(this.audioService.getDuration());
            final int position = this.audioService.getCurrentPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.formatTime(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            String timeText;
            if (duration > 0) {
                timeText = TimeFormatter.formatTime(duration);
            }
            else {
                timeText = "0:00";
            }
            this.setTotalTime(timeText);
            // Each call while playing posts another update one second later.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            AudioItem item;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }
            else {
                item = null;
            }
            // Not on this track: show the position saved for this item, so returning to a paused
            // episode shows where it stopped.
            if (this.cacheService != null && item != null) {
                final int savedPosition = this.cacheService.getProgress(item.uri);
                String savedTimeText;
                if (savedPosition > 0) {
                    this.seekBar.setProgress(savedPosition);
                    savedTimeText = TimeFormatter.formatTime(savedPosition);
                }
                else {
                    this.seekBar.setProgress(0);
                    savedTimeText = "0:00";
                }
                this.setCurrentTime(savedTimeText);
            }
            else {
                this.seekBar.setProgress(0);
            }
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track, but the
                // label and saved progress always change, and playWithMode later sends that
                // position as SEEK_TO.
                if (fromUser && Podcast32899_Episode.this.audioService != null) {
                    if (Podcast32899_Episode.this.playlist != null && Podcast32899_Episode.this.playlist.hasSameId(Podcast32899_Episode.this.audioService.getPlaylist()) && Podcast32899_Episode.this.audioService.trackIndex == Podcast32899_Episode.this.trackIndex) {
                        Podcast32899_Episode.this.audioService.seekTo(progress);
                    }
                    Podcast32899_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                    if (Podcast32899_Episode.this.cacheService != null) {
                        Podcast32899_Episode.this.cacheService.setProgress(Podcast32899_Episode.this.getCurrentItemUrl(), progress);
                    }
                }
            }
            
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The pause button shows only while the service is playing this exact track.
        this.updatePlayPauseButtons(this.audioService.isPlaying() && onThisTrack);
    }
    
    /**
     * Called when playback pauses: the time label blinks from then on.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Called when playback plays, stops or prepares: the time label stays shown.
     */
    private void stopBlinking() {
        // Needs the current-time view to have been looked up. The label is made visible, since
        // the blinker may have stopped in its invisible phase.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast32899_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find parentIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Podcast32899_Episode.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Ids match the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Download and delete
     * fall back to intents for AudioCacheService when it is not bound, so they still run.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null) {
                    return true;
                }
                // The pending play intent is built before the binding check, so the bound call and
                // the DOWNLOAD intent both carry it.
                final PendingIntent pendingIntent = Podcast32899.pendingPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodeGenerator.next());
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentItemUrl(), false, true, pendingIntent);
                    break;
                }
                // Unbound fallback: the DOWNLOAD intent carries the url, AUTOPLAY true and the
                // pending play intent.
                final Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", this.getCurrentItemUrl());
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", true);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY_INTENT", pendingIntent);
                this.startService(intent);
                break;
            }
            // Cancel needs the bound service; without it the item does nothing.
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentItemUrl());
                }
                return true;
            }
            // Plain download without autoplay; the unbound path sends AUTOPLAY false.
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentItemUrl(), false);
                    return true;
                }
                final Intent intent2 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", this.getCurrentItemUrl());
                intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                this.startService(intent2);
                return true;
            }
            // Entry 14 always streams, whatever the preference; entry 15 uses the preferred mode.
            case 14: {
                this.playWithMode(PlayMode.STREAM);
                break;
            }
            case 15: {
                this.playWithMode(this.playMode);
                break;
            }
            // Pauses only when this exact track is the service's current one.
            case 16: {
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                return true;
            }
            // Stop acts whenever the service plays this playlist, even on another track.
            case 17: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            // Rewind moves the service to 0 and clears the saved position of the playlist's
            // current item, which may not be the shown one; the seek bar resets only when the
            // service is on this track.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentItemUrl());
                    return true;
                }
                final Intent intent3 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", this.getCurrentItemUrl());
                this.startService(intent3);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Entries that break out of the switch reach here and report the item as handled.
        this.getActivityTitleForAnalytics();
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Obtained before onStart so the receivers can be registered there.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast32899_activity_title);
        // The controls stub is given episode_controls; if inflation returns null the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps the id it was declared with.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long-pressing play, pause or the container opens the context menu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.parentIndex == -1) {
            // Position of the podcast list activity among the parent class names, or -1.
            final int[] classArrays = { R.array.activity_000_classes };
            int index = -1;
            search:
            for (final int arrayId : classArrays) {
                final String[] classNames = this.getResources().getStringArray(arrayId);
                final String prefix = this.getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++) {
                    // Compares package-prefixed names; the labelled break stops at the first
                    // match, so duplicates resolve to the lowest index.
                    if ("quran.tilawatequran.AlZainMohammadAhmad.Podcast32899".equals(prefix + classNames[k])) {
                        index = k;
                        break search;
                    }
                }
            }
            this.parentIndex = index;
        }
        // The saved trackIndex is loaded here only if a playlist already exists; otherwise onStart
        // loads it after fetching the playlist.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }
        // With a playlist but no track, the intent's TRACK_INDEX is used, -1 if absent, and the
        // playlist is refreshed from the manager first.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast32899_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(requestedIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Volume keys on this screen control the music stream that media playback uses.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the accent from the theme; onToolbarSwatchReady can apply another one later.
        this.applyAccentColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService == null || this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null && item.isDownloadable() && !this.cacheService.hasFile(this.getCurrentItemUrl())) {
            // Both download entries need downloadsAllowed and a state that still permits starting
            // a download.
            if (Podcast32899_Episode.downloadsAllowed && this.canStartDownload(this.getCurrentItemUrl())) {
                addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is offered for QUEUED as well as DOWNLOADING.
            if (this.isQueuedOrDownloading(this.getCurrentItemUrl())) {
                addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
            final String currentItemUrl = this.getCurrentItemUrl();
            // Stream is hidden while the item is streaming, downloading, downloaded, playing or
            // paused; other states, NONE among them, offer it.
            boolean canStream = true;
            if (this.cacheService != null) {
                final CacheState status = this.cacheService.getState(currentItemUrl);
                if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED) {
                    canStream = false;
                }
            }
            if (canStream) {
                addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
            }
            // Pause and stop need the service on this exact track; pause also needs it playing,
            // stop only playing or paused.
            if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (this.audioService == null) {
            // With no audio service isCurrentTrackActive is false, so the condition holds and play
            // is always added; isPlaying is never reached.
            if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
            }
        }
        else {
            if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
            }
            if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the seek bar is past zero.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
        // The cache service is non-null here because of the early return above.
        if (this.cacheService.hasFile(this.getCurrentItemUrl())) {
            addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Items are captured each time the menu is built, replacing references from any earlier
        // menu.
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // When share is disabled its item is removed; when enabled it is shown on the toolbar with
        // the share icon.
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Sharing sits on the toolbar rather than in the overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Finishes through the base class's three-argument version with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner once the base class signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(final Intent intent) {
        // The new intent replaces the old one, and the manager's playlist is adopted when it has
        // one.
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast32899_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            // -1 means no TRACK_INDEX extra, so the shown track is kept.
            final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedIndex != -1) {
                this.loadTrack(requestedIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // download, delete and cancel mirror the context entries 12, 19 and 13; rewind and stop
        // mirror 18 and 17.
        switch (menuItem.getItemId()) {
            case R.id.download: {
                // Without a bound service the DOWNLOAD intent goes to AudioCacheService with
                // AUTOPLAY false.
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentItemUrl(), false);
                    break;
                }
                final Intent intent = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", this.getCurrentItemUrl());
                intent.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.AUTOPLAY", false);
                this.startService(intent);
                break;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentItemUrl());
                    break;
                }
                final Intent intent2 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI", this.getCurrentItemUrl());
                this.startService(intent2);
                break;
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentItemUrl());
                }
                return true;
            }
            // Same steps as context entry 18.
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Stop acts only when the service plays this playlist; otherwise the item is still
            // reported as handled.
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    break;
                }
                return true;
            }
            // Toasts cover no playlist and no current track (-1); otherwise the playlist's current
            // track is loaded here.
            case R.id.goto_current_track: {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }
                final int currentIndex = this.playlist.getCurrentIndex();
                if (currentIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                this.loadTrack(currentIndex);
                return true;
            }
            // Shares "title (artist, album, date) uri". Example: title T, artist A, album B and a
            // parseable date give "T (A, B, date) uri"; with only an album, "T (B) uri". A date
            // that does not parse is left out. Without a playlist the activity title is shared
            // instead.
            case R.id.share: {
                String itemText = "";
                String sharedText = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        final String title = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String dateText = item.dateText;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = dateText != null && dateText.length() > 0;
                        String label = title;
                        if (hasArtist || hasAlbum || hasDate) {
                            String labelWithDetails = label + " (";
                            if (hasArtist) {
                                labelWithDetails = labelWithDetails + artist;
                                if (hasAlbum) {
                                    labelWithDetails = labelWithDetails + ", " + album;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        // The share text uses an absolute abbreviated date, unlike
                                        // loadTrack's relative span.
                                        labelWithDetails = labelWithDetails + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                labelWithDetails += album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        labelWithDetails = labelWithDetails + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    labelWithDetails += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            label = labelWithDetails + ")";
                        }
                        itemText = label + " " + item.uri;
                    }
                    sharedText = itemText;
                }
                final Intent intent3 = new Intent(Intent.ACTION_SEND);
                intent3.setType("text/plain");
                // The shared text is wrapped by the listening_to string before the send chooser
                // opens.
                intent3.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, new Object[] { sharedText }));
                this.startActivity(intent3);
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is shown and overrides visibility set by updateMenuItems.
        // Go-to-current needs the same playlist, a current index other than -1, and a different
        // track from the shown one.
        if (this.goToCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }
        // The download, cancel and delete items appear only with downloadsAllowed, a bound cache
        // service and a playlist; otherwise all three are hidden.
        if (Podcast32899_Episode.downloadsAllowed && this.cacheService != null && this.playlist != null) {
            final String currentItemUrl = this.getCurrentItemUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean downloadableNotCached = item != null && item.isDownloadable() && !this.cacheService.hasFile(currentItemUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadableNotCached && this.canStartDownload(currentItemUrl));
            }
            if (this.cancelDownloadItem != null) {
                // Cancel here accepts QUEUED as well as DOWNLOADING.
                this.cancelDownloadItem.setVisible(downloadableNotCached && this.isQueuedOrDownloading(currentItemUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.hasFile(currentItemUrl));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate as "Track" when the activity is recreated.
        bundle.putInt("Track", this.trackIndex);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the manager only if none is held yet, and then the saved track
        // or the intent's TRACK_INDEX is loaded.
        if (this.playlist == null) {
            this.playlist = Podcast32899_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        this.loadTrack(requestedIndex);
                    }
                }
            }
        }
        // Re-read on every start, so a preference change applies on return to this screen.
        this.playMode = PodcastPreferences.getPlayMode(this);
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            // The audio service is only bound here, not started; it is started when playWithMode
            // sends PLAY through startAndBind.
            final Intent intent2 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent2.putExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 2);
            this.bindService(intent2, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind flags prevent a second bind if onStart runs again before onStop.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            final Intent intent3 = new Intent("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so pending downloads continue after onStop unbinds.
            this.startService(intent3);
            this.bindService(intent3, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.cacheService != null) {
            // Already bound: re-merge and re-select the cache files, in the same order as on
            // connect.
            this.cacheService.loadAndMerge("audio_cache.dat");
            this.cacheService.selectCache("Podcast32899_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so every start registers exactly once. LocalBroadcastManager delivers
        // only broadcasts from this process.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.downloadReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloadReceiver, intentFilter2);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADED");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DELETED");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.CANCELLED");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.LOADED");
            intentFilter3.addAction("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADING");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter3);
            }
        }
        // Draws progress at once; the audio connection redraws it when the service arrives.
        this.updateProgress();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the service reference is dropped below.
        AudioCacheService.saveCache(this, this.cacheService);
        // unbindService runs whenever a bind was requested, even if the connection never arrived,
        // and the flags reset so the next onStart binds again.
        if (this.audioBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cleared so the next start looks the views up again.
        this.statusView = null;
        this.seekBar = null;
    }
    
    /**
     * swatchColor is the toolbar colour, with -1 meaning none, which leaves the backgrounds
     * unchanged. textColor goes to applyAccentColor, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 leaves both backgrounds unchanged, but the text colour is still applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout linearLayout2 = (LinearLayout)this.findViewById(R.id.episode_header);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyAccentColor(textColor);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Handles FileDownloader broadcasts for the shown item only; broadcasts for other urls are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    final long progressBytes = intent.getLongExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TOTAL_BYTES", 0L);
                    // Known total: the status shows x of y bytes, and both values pass through
                    // scaleBytes before reaching the progress bar, which stays visible while
                    // progress is below total. An unknown total of 0 shows the byte count alone.
                    if (totalBytes > 0L) {
                        Podcast32899_Episode.this.showStatusMessage(TimeFormatter.formatProgressBytes(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int scaledProgress = TimeFormatter.scaleBytes(progressBytes);
                        final int scaledTotal = TimeFormatter.scaleBytes(totalBytes);
                        if (Podcast32899_Episode.this.downloadProgress == null) {
                            Podcast32899_Episode.this.downloadProgress = (ProgressBar)Podcast32899_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast32899_Episode.this.downloadProgress != null) {
                            Podcast32899_Episode.this.downloadProgress.setMax(scaledTotal);
                            Podcast32899_Episode.this.downloadProgress.setProgress(scaledProgress);
                            Podcast32899_Episode.this.downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        Podcast32899_Episode.this.showStatusMessage(TimeFormatter.formatBytesWithLabel(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    Podcast32899_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast32899_Episode.this.hideDownloadProgress();
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    final String errorMessage = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast32899_Episode.this.showStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    else {
                        Podcast32899_Episode.this.showCacheStatus(CacheState.ERROR);
                    }
                    Podcast32899_Episode.this.hideDownloadProgress();
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Pauses only if the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            Podcast32899_Episode.this.pausePlayback();
        }
    }
    
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // Uses the preferred play mode, unlike context entry 14, which always streams.
            Podcast32899_Episode.this.playWithMode(Podcast32899_Episode.this.playMode);
            Podcast32899_Episode.this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Applies AudioService broadcasts to this screen: state changes for the shown track, position
     * updates for its url, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Acts only for player type 2, a current item in the extra, and a playlist whose
            // current index is this track and whose current item equals the extra's item; any
            // other state change clears progress, shows play and stops blinking.
            if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.STATE");
                final int playerType = intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.CURRENT_ITEM");
                if (playerType == 2 && Podcast32899_Episode.this.playlist != null && currentItem != null && Podcast32899_Episode.this.playlist.getCurrentIndex() == Podcast32899_Episode.this.trackIndex && currentItem.equals(Podcast32899_Episode.this.playlist.getCurrentItem())) {
                    final PlaybackState state = PlaybackState.valueOf(stateName);
                    // The state arrives as a name and is mapped with valueOf; the branches match
                    // syncPlaybackState.
                    Podcast32899_Episode.this.updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        Podcast32899_Episode.this.updateProgress();
                        Podcast32899_Episode.this.stopBlinking();
                        Podcast32899_Episode.this.showCacheStatus(Podcast32899_Episode.this.resolveCacheState(Podcast32899_Episode.this.getCurrentItemUrl(), CacheState.PLAYING));
                    }
                    else if (state == PlaybackState.Paused) {
                        Podcast32899_Episode.this.startBlinking();
                        Podcast32899_Episode.this.showCacheStatus(CacheState.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        Podcast32899_Episode.this.resetProgress();
                        Podcast32899_Episode.this.stopBlinking();
                        Podcast32899_Episode.this.showCacheStatus(Podcast32899_Episode.this.resolveCacheState(Podcast32899_Episode.this.getCurrentItemUrl(), CacheState.STOPPED));
                    }
                    else if (state == PlaybackState.Preparing) {
                        Podcast32899_Episode.this.stopBlinking();
                        if (Podcast32899_Episode.this.playlist != null) {
                            final AudioItem item = Podcast32899_Episode.this.playlist.getItem(Podcast32899_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast32899_Episode.this.cacheService == null || !Podcast32899_Episode.this.cacheService.hasFile(item.uri))) {
                                Podcast32899_Episode.this.showStatusMessage(Podcast32899_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // Only Playing refreshes go-to-current-track visibility.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        Podcast32899_Episode.this.updateGoToCurrentTrackVisibility();
                    }
                    return;
                }
                Podcast32899_Episode.this.resetProgress();
                Podcast32899_Episode.this.updatePlayPauseButtons(false);
                Podcast32899_Episode.this.stopBlinking();
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra names the url; other items' positions are ignored.
                final String fileUrl = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILE");
                if (Podcast32899_Episode.this.isCurrentItem(fileUrl)) {
                    final int position = intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.SEEK_POSITION", 0);
                    if (Podcast32899_Episode.this.getSeekBar() != null) {
                        Podcast32899_Episode.this.seekBar.setProgress(position);
                        Podcast32899_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    // Each reported position is also saved, so the cache keeps the latest position
                    // for this item.
                    if (Podcast32899_Episode.this.cacheService != null) {
                        Podcast32899_Episode.this.cacheService.setProgress(fileUrl, position);
                    }
                }
            }
            else if (!"quran.tilawatequran.AlZainMohammadAhmad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED is registered but needs no action here. A track change
                // reloads the screen when the index differs; loadTrack leaves the screen unchanged
                // if the playlist has no item there.
                if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.TRACK_CHANGED".equals(action)) {
                    final int newTrackIndex = intent.getIntExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != Podcast32899_Episode.this.trackIndex) {
                        Podcast32899_Episode.this.loadTrack(newTrackIndex);
                    }
                }
                else if ("quran.tilawatequran.AlZainMohammadAhmad.broadcast.ERROR".equals(action) && Podcast32899_Episode.this.audioService != null) {
                    // An audio error shows the generic ERROR status only while the service is
                    // bound.
                    Podcast32899_Episode.this.showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Applies AudioCacheService broadcasts for the shown url, plus LOADED for either cache file,
     * to the status line and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILENAME");
                // Either cache file loading can change download and delete visibility.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32899_cache.dat"))) {
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download finished or the file was already cached: hide progress, refresh menus
                // and show DOWNLOADED.
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    Podcast32899_Episode.this.hideDownloadProgress();
                    Podcast32899_Episode.this.updateMenuItems();
                    Podcast32899_Episode.this.showCacheStatus(CacheState.DOWNLOADED);
                    if (Podcast32899_Episode.this.cacheService != null && Podcast32899_Episode.this.playlist != null) {
                        // -1 marks no live position. If the service's current item is this url,
                        // its position is stored together with DOWNLOADED; otherwise only the
                        // state is set.
                        int position = -1;
                        if (Podcast32899_Episode.this.audioService != null && url.equals(Podcast32899_Episode.this.audioService.getCurrentItem().uri)) {
                            position = Podcast32899_Episode.this.audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            Podcast32899_Episode.this.cacheService.setProgress(url, position, CacheState.DOWNLOADED);
                        }
                        else {
                            Podcast32899_Episode.this.cacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    // The deleted message shows for 4.5 seconds before the real status is
                    // restored.
                    Podcast32899_Episode.this.showStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast32899_Episode.this.handler != null) {
                        Podcast32899_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Restoring prefers the service's live state: PLAYING, then
                                // PAUSED, then the cache state for the url; menus are refreshed
                                // after.
                                if (Podcast32899_Episode.this.audioService != null) {
                                    if (Podcast32899_Episode.this.audioService.isPlaying()) {
                                        Podcast32899_Episode.this.showCacheStatus(CacheState.PLAYING);
                                    }
                                    else if (Podcast32899_Episode.this.audioService.isPaused()) {
                                        Podcast32899_Episode.this.showCacheStatus(CacheState.PAUSED);
                                    }
                                    else if (Podcast32899_Episode.this.cacheService != null) {
                                        Podcast32899_Episode.this.showCacheStatus(Podcast32899_Episode.this.cacheService.getState(Podcast32899_Episode.this.getCurrentItemUrl()));
                                    }
                                }
                                else if (Podcast32899_Episode.this.cacheService != null) {
                                    Podcast32899_Episode.this.showCacheStatus(Podcast32899_Episode.this.cacheService.getState(Podcast32899_Episode.this.getCurrentItemUrl()));
                                }
                                Podcast32899_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // A toast confirms the deletion as well as the status line.
                    Toast.makeText(Podcast32899_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and re-enables download in the menus.
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    Podcast32899_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.ERROR".equals(action)) {
                // Same handling as the downloader's error broadcast, but the download bar is left
                // as it is.
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    final String errorMessage = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast32899_Episode.this.showStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    else {
                        Podcast32899_Episode.this.showCacheStatus(CacheState.ERROR);
                    }
                    Podcast32899_Episode.this.updateMenuItems();
                }
            }
            else if ("quran.tilawatequran.AlZainMohammadAhmad.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the url in FILE rather than FROM_URI, and carries the state
                // name in STATUS.
                final String url = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(Podcast32899_Episode.this.getCurrentItemUrl())) {
                    final String statusName = intent.getStringExtra("quran.tilawatequran.AlZainMohammadAhmad.extra.STATUS");
                    if (statusName != null) {
                        Podcast32899_Episode.this.showCacheStatus(CacheState.valueOf(statusName));
                        Podcast32899_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }
}

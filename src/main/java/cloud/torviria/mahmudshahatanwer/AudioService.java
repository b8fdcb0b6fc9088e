package cloud.torviria.mahmudshahatanwer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service both podcast screens drive. It plays the items of the playlist it holds on
 * a MediaPlayer: asset items from the playlist's folder in the assets, local files and resources
 * directly, and remote items from the cache service's downloaded copy when it holds one, else
 * streamed from their URL. It takes PLAY, PAUSE, STOP, PREV and NEXT intents, reports through
 * local broadcasts, keeps the playlist's current index and player state in step with its own, and
 * is a foreground service with a notification while it plays. A PLAY for a playlist it does not
 * hold sends the intent's playlist load request and plays once the playlist manager hands that
 * playlist over through {@link #onPlaylistLoaded} or {@link #onPlaylistExpanded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing; the names travel as the STATE extra. */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** Where the current item is played from while there is a player. */
    private enum Source {
        NONE,
        LOCAL,
        CACHED,
        STREAM
    }

    static final String ACTION_START = "cloud.torviria.mahmudshahatanwer.audio.action.START";
    static final String ACTION_PLAY = "cloud.torviria.mahmudshahatanwer.audio.action.PLAY";
    static final String ACTION_PAUSE = "cloud.torviria.mahmudshahatanwer.audio.action.PAUSE";
    static final String ACTION_STOP = "cloud.torviria.mahmudshahatanwer.audio.action.STOP";
    static final String ACTION_PREV = "cloud.torviria.mahmudshahatanwer.audio.action.PREV";
    static final String ACTION_NEXT = "cloud.torviria.mahmudshahatanwer.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "cloud.torviria.mahmudshahatanwer.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "cloud.torviria.mahmudshahatanwer.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "cloud.torviria.mahmudshahatanwer.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "cloud.torviria.mahmudshahatanwer.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "cloud.torviria.mahmudshahatanwer.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "cloud.torviria.mahmudshahatanwer.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "cloud.torviria.mahmudshahatanwer.extra.SEEK_POSITION";
    static final String EXTRA_FILE = "cloud.torviria.mahmudshahatanwer.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "cloud.torviria.mahmudshahatanwer.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "cloud.torviria.mahmudshahatanwer.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "cloud.torviria.mahmudshahatanwer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000L;

    /** The running service, for the playlist manager's static hand-over; used on the main thread. */
    private static AudioService instance;

    /** Set by the screens (2 for the podcast screens); sent with every state broadcast. */
    public int playerType;
    public State state = State.Stopped;
    /** Index of the current item in the playlist; -1 when there is none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean active;

    private MediaPlayer player;
    private boolean prepared;
    private Source source = Source.NONE;
    /** Position to seek to once the player is prepared; 0 = from the start. */
    private int pendingSeek;

    /** A PLAY waiting for its playlist: the playlist id, or null when nothing waits. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;

    private boolean cacheEnabled = true;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Gives the service a playlist the manager loaded; a PLAY waiting for it (same id) starts.
     * The manager calls this on its worker thread, so the playlist is handed over on the main one.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** As {@link #onPlaylistLoaded}, for a playlist the manager expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null) {
                instance.takePendingPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        if (cacheEnabled) {
            bindCache();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            halt();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                moveTo(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (state != State.Stopped) {
            halt();
        }
        unbindCache();
        super.onDestroy();
    }

    // What the screens call

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes newPlaylist the one the service plays from. The same list in another instance takes
     * over the track being played; a different list stops playback and clears the current item.
     * The playlist's player state becomes the service's.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (newPlaylist == null || !newPlaylist.isSame(playlist)) {
            if (state != State.Stopped) {
                halt();
            }
            currentTrackIndex = -1;
            currentItem = AudioItem.empty();
        } else if (state != State.Stopped) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * With the cache enabled (the default) the service binds the cache service and plays a remote
     * item from its downloaded file when the cache holds one.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (enabled) {
            bindCache();
        } else {
            unbindCache();
        }
    }

    /** Marks that the service has been given something to play; playing a track sets it too. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** The item the service is on; AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * The title of a PLAY waiting for its playlist, else the current item's title, else the
     * no_track text.
     */
    public String getNowPlayingTitle() {
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        if (currentItem.title != null && !currentItem.title.isEmpty()) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True when the player has the current item ready: playing, or paused after preparing. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current item is played (or prepared, or paused) from its remote URL. */
    public boolean isStreaming() {
        return source == Source.STREAM;
    }

    /** True while the current item is played (or prepared, or paused) from the cache's file. */
    public boolean isPlayingCached() {
        return source == Source.CACHED;
    }

    /** The playback position in ms; -1 when no item is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current item's length in ms; 0 when no item is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Seeks the prepared player and broadcasts the new position; while the item is still being
     * prepared the position is applied once it is ready. Without a player it does nothing.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null)
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // The player's callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // A pause while preparing leaves the prepared item paused.
        if (state == State.Preparing) {
            startPlayer();
        }
    }

    /**
     * The finished item's saved position goes back to 0, then the playlist's repeat and shuffle
     * modes pick the next item; when there is none the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        broadcastPosition(0);
        int next = playlist.next(Playlist.Trigger.END_OF_TRACK);
        if (next != -1) {
            playTrack(next, 0);
        } else {
            halt();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // Playback

    /**
     * A PLAY names the track (TRACK_INDEX, else the playlist's current one) and where to start
     * (SEEK_TO). The paused current track resumes where it is; the playing one goes on.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index, seekTo);
            return;
        }
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state != State.Stopped && index == currentTrackIndex
                && currentItem.isSame(playlist.getItem(index))) {
            resume();
        } else if (playlist.isValidIndex(index)) {
            playTrack(index, seekTo);
        }
    }

    /** Keeps the PLAY until its playlist arrives and asks for that playlist to be loaded. */
    private void waitForPlaylist(Intent intent, String playlistId, int index, int seekTo) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_TITLE, getNowPlayingTitle()));
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    private void takePendingPlaylist(Playlist loaded) {
        if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(loaded);
        int index = (pendingTrackIndex != -1) ? pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0);
        if (loaded.isValidIndex(index)) {
            playTrack(index, pendingSeekTo);
        }
    }

    /**
     * NEXT and PREV: the playing (or preparing) service plays the new track; otherwise it stops
     * on it. -1 (no such track) changes nothing.
     */
    private void moveTo(int index) {
        if (index == -1) {
            return;
        }
        if (state == State.Playing || state == State.Preparing) {
            playTrack(index, 0);
        } else {
            if (state != State.Stopped) {
                halt();
            }
            selectTrack(index);
        }
    }

    private void selectTrack(int index) {
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_TITLE, getNowPlayingTitle()));
    }

    /** Starts the playlist's item at index from seekTo ms on a new player. */
    private void playTrack(int index, int seekTo) {
        if (state != State.Stopped && index != currentTrackIndex) {
            setCacheStatus(State.Stopped);
        }
        releasePlayer();
        active = true;
        selectTrack(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            source = openSource(currentItem);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        player.prepareAsync();
    }

    private Source openSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url)) {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
            return Source.LOCAL;
        }
        if (item.isRemote() && !item.isLiveStream() && cacheEnabled && cacheService != null
                && cacheService.isCached(item.url)) {
            player.setDataSource(cacheService.getFilePath(item.url));
            return Source.CACHED;
        }
        player.setDataSource(this, Uri.parse(item.url));
        return item.isRemote() ? Source.STREAM : Source.LOCAL;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition(getCurrentPosition());
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            if (prepared) {
                startPlayer();
            } else {
                setState(State.Preparing);
            }
        }
    }

    private void startPlayer() {
        player.start();
        setState(State.Playing);
    }

    /** Releases the player and goes to Stopped. */
    private void halt() {
        releasePlayer();
        setState(State.Stopped);
    }

    /** A source that cannot be opened or played: Stopped first, then ERROR, so the error shows. */
    private void fail() {
        String message = getString(R.string.audio_error_unable_to_play, getNowPlayingTitle());
        halt();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = 0;
        source = Source.NONE;
    }

    /**
     * Sets the state on the service and its playlist and broadcasts it. Playing makes the service
     * foreground and starts the position broadcasts; any other state ends both.
     */
    private void setState(State newState) {
        setCacheStatus(newState);
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /**
     * The current item's cache entry follows the player (streaming, playing, paused, stopped), so the
     * screens read the item's status there.
     */
    private void setCacheStatus(State playerState) {
        if (!cacheEnabled || cacheService == null || currentItem.url == null || currentItem.url.isEmpty()) {
            return;
        }
        if (playerState == State.Playing) {
            cacheService.setStatus(currentItem.url,
                    source == Source.STREAM ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        } else if (playerState == State.Paused) {
            cacheService.setStatus(currentItem.url, CacheItem.Status.PAUSED);
        } else if (playerState == State.Stopped) {
            cacheService.setStatus(currentItem.url, CacheItem.Status.STOPPED);
        }
    }

    /** The notification while playing: the item's title; a tap opens the list screen. */
    private Notification buildNotification() {
        Intent open = new Intent(this, Podcast25766.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setContentText(getString(R.string.audio_now_playing))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    // Helpers

    private void readPlayerType(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    private void bindCache() {
        if (!cacheBound) {
            Intent intent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCache() {
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, currentItem.url));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. In onStart it binds to a playback service and a
 * cache service, and in onStop it unbinds them; their ServiceConnection callbacks fill
 * audioService and audioCacheService, and almost every method null-checks these. Three local
 * broadcast receivers, registered in onStart and removed in onStop, feed playback state, position,
 * track changes, cache status and download progress back into the same status text, seek bar,
 * buttons and menu items. trackIndex names the episode on screen, and many decisions compare it
 * and the playlist with the service's playlist and current track index to tell whether this
 * episode is the one the service holds. Playback is started by PLAY intents sent to the playback
 * service, while the cache service keeps a status and a saved position for each episode URL.
 */
package cloud.torviria.mahmudshahatanwer;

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

import cloud.torviria.mahmudshahatanwer.CacheItem.Status;

import java.util.Date;

/**
 * Lifecycle order matters here: onCreate builds the control views and finds parentClassIndex,
 * onStart loads the playlist, shows the episode, binds both services and registers the receivers,
 * and onStop saves the cache, unbinds and unregisters. Between onStop and the next connection
 * callback both service references are null, so every path must cope with that.
 */
public class Podcast25766_Episode extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Static flag that gates the download actions: while it is false, onPrepareOptionsMenu hides
     * the download, cancel and delete items, and onCreateContextMenu adds no download entries,
     * even when the cache service is bound.
     */
    private static boolean downloadEnabled;
    /**
     * Main-thread handler; the cache receiver uses it to put the normal status back 4500 ms after
     * showing the deleted message.
     */
    private final Handler handler = new Handler();
    /**
     * Position of this podcast in the parent class-name array, searched for in onCreate; it stays
     * -1 when no entry matches.
     */
    int parentClassIndex = -1;
    /**
     * Index into playlist of the episode on screen, -1 before any is shown. showTrack sets it only
     * after getItem returns an item, and onSaveInstanceState stores it under "Track" so a
     * recreated screen returns to the same episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Set before bindService is called and cleared in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean audioServiceStartRequested;
    /**
     * Set only after onServiceConnected resolved a service instance; onStop unbinds only when it
     * is true.
     */
    private boolean audioServiceBound;
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so one
     * start/stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same pending-bind guard as audioServiceStartRequested, used for the cache service.
     */
    private boolean audioCacheStartRequested;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Episode list shown here; when the playback service holds the same list, this field is
     * switched to the service's own instance, so the current index and player state are then read
     * from one shared object.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the play and pause icons and the control texts; this initial value stays until
     * applyTintColor computes one from the theme or from the toolbar swatch.
     */
    private int tintColor = -536870913;
    /**
     * The download, cancel and delete items are kept from onCreateOptionsMenu so that
     * updateMenuItems and onPrepareOptionsMenu can change their visibility; they stay null until
     * the options menu is created.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Used by the play button and PLAY_GROUP; onStart overwrites this default with the stored
     * preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One listener of each kind is reused: updatePlayPauseButtons hands one or the other to the
     * buttons container depending on whether playback is running.
     */
    private final Podcast25766_Episode.PlayClickListener playClickListener = new Podcast25766_Episode.PlayClickListener();
    private final Podcast25766_Episode.PauseClickListener pauseClickListener = new Podcast25766_Episode.PauseClickListener();
    private int toolbarColor;
    /**
     * These views are looked up lazily on first use; onStop clears statusText and seekBar so the
     * next use finds them again.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem goToCurrentTrack;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while blinking.
     */
    private boolean blinkVisible;
    /**
     * The tick does nothing until the current-time view has been found, which keeps it from
     * touching views before the layout is ready.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (Podcast25766_Episode.this.timeCurrentText != null) {
                Podcast25766_Episode.this.timeCurrentText.setVisibility(Podcast25766_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast25766_Episode.this.blinkVisible = !Podcast25766_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Once the cache service connects, it selects the shared cache file and preloads this
     * podcast's own cache file, then refreshes the status line, the saved position and the menu
     * items for the shown episode.
     */
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Podcast25766_Episode.this.audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            Podcast25766_Episode.this.audioCacheBound = true;
            if (Podcast25766_Episode.this.audioCacheService != null) {
                Podcast25766_Episode.this.audioCacheService.selectCache("audio_cache.dat");
                Podcast25766_Episode.this.audioCacheService.preloadCache("Podcast25766_cache.dat");
                if (Podcast25766_Episode.this.playlist != null) {
                    AudioItem item = Podcast25766_Episode.this.playlist.getItem(Podcast25766_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast25766_Episode.this.updateStatus(item.url);
                        // True when the playback service is on this very episode of this playlist;
                        // in that case the live position shown by updateSeekBar must win over the
                        // stored one.
                        boolean is_current_track = Podcast25766_Episode.this.audioService != null && Podcast25766_Episode.this.playlist.isSame(Podcast25766_Episode.this.audioService.getPlaylist()) && Podcast25766_Episode.this.audioService.currentTrackIndex == Podcast25766_Episode.this.trackIndex;

                        // Only an episode the service is not playing gets its saved position
                        // restored, so a stored value cannot overwrite the running position.
                        if (!is_current_track) {
                            Podcast25766_Episode.this.restoreProgress(item.url);
                        }
                    }

                    Podcast25766_Episode.this.updateMenuItems();
                }
            }

        }

        // With the reference cleared, the status and menu methods take their no-cache paths, such
        // as status NONE and hidden download items.
        public void onServiceDisconnected(ComponentName className) {
            Podcast25766_Episode.this.audioCacheBound = false;
            Podcast25766_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Reconciles the activity's playlist with the one the playback service holds, once the service
     * connects.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Podcast25766_Episode.this.audioService = (AudioService)serviceBinder.serviceReference.get();
            if (Podcast25766_Episode.this.audioService != null) {
                Podcast25766_Episode.this.audioServiceBound = true;
                Podcast25766_Episode.this.updateSeekBar();
                // With a playlist of its own, the activity either adopts the service's instance or
                // hands its list over to the service.
                if (Podcast25766_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast25766_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same list: take the service's object so both sides share the current
                        // index and state. Different list: replace it only when the service is not
                        // preparing, playing or paused, so an episode of another list that is in
                        // use keeps running.
                        if (Podcast25766_Episode.this.playlist.isSame(servicePlaylist)) {
                            Podcast25766_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.playerState != AudioService.State.Preparing && servicePlaylist.playerState != AudioService.State.Playing && servicePlaylist.playerState != AudioService.State.Paused) {
                            Podcast25766_Episode.this.audioService.setPlaylist(Podcast25766_Episode.this.playlist);
                            Podcast25766_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        // A service with no list or an empty one receives this playlist, tagged
                        // with the player type value 2 that the PLAY intents also carry.
                        Podcast25766_Episode.this.audioService.setPlaylist(Podcast25766_Episode.this.playlist);
                        Podcast25766_Episode.this.audioService.playerType = 2;
                    }

                    // Rebuilds the options menu now that audioService is set, since the
                    // go-to-current-track item depends on the service's playlist.
                    Podcast25766_Episode.this.supportInvalidateOptionsMenu();
                    // When the service is paused on the shown episode and its current item matches
                    // the playlist's, blinking stops, as updateUiFromService does for the paused
                    // state.
                    boolean is_paused_on_track = Podcast25766_Episode.this.audioService != null
                            && Podcast25766_Episode.this.playlist.getCurrentIndex() == Podcast25766_Episode.this.trackIndex
                            && Podcast25766_Episode.this.audioService.state == AudioService.State.Paused;

                    if (is_paused_on_track) {
                        AudioItem currentItem = Podcast25766_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSame(Podcast25766_Episode.this.audioService.getCurrentItem())) {
                            Podcast25766_Episode.this.stopBlinking();
                        }
                    }
                } else {
                    // Opened without a playlist, the screen adopts the service's list if it is
                    // non-empty, of player type 2, and owned by this class, either by exact class
                    // name or by a class name that contains the owner name, and then shows the
                    // service's current episode.
                    Playlist servicePlaylist = Podcast25766_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast25766_Episode.this.audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast25766_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
                            Podcast25766_Episode.this.playlist = servicePlaylist;
                            Podcast25766_Episode.this.showTrack(Podcast25766_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        // Clears the reference; with audioServiceBound false, onStop skips the unbind and later
        // code treats the service as absent.
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast25766_Episode.this.audioServiceBound = false;
            Podcast25766_Episode.this.audioService = null;
        }
    };
    /**
     * Copies the service position into the seek bar and current-time text once a second, running
     * on the seek bar's message queue while the service plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean is_current_track = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                // The position is copied only when the service is on this episode; while it plays
                // another track, this screen's bar is left alone.
                if (is_current_track) {
                    int progress = audioService.getCurrentPosition();
                    // A zero or negative position is shown as 0:00 with the bar at the start.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposts itself 1000 ms later only while playing; once paused or stopped the loop
                // ends until updateSeekBar posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };
    private ProgressBar downloadProgress;

    /**
     * is_play true means playback is running: the pause button shows, the play button hides, and a
     * tap on the buttons container pauses; false reverses all three. Each view is looked up on
     * first use and skipped if the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean is_play) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(is_play ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(is_play ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(is_play ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Without a bound cache service the status line is left as it is.
     */
    private void updateStatus(String uri) {
        if (this.audioCacheService != null) {
            Status status = this.audioCacheService.getStatus(uri);
            this.showCacheStatus(status);
        }

    }

    /**
     * startService is called every time so the playback service keeps running after this screen
     * unbinds; bindService follows only when not yet bound, and when already bound the seek bar is
     * refreshed here because no new onServiceConnected will arrive.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.audioServiceBound) {
            this.audioServiceStartRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * Starts the shown episode, choosing between direct playback of a local file or resource,
     * playback of a cached copy, streaming, and download followed by playback. Nothing happens
     * unless the playlist exists and trackIndex is valid for it.
     */
    private void startPlayback(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The playlist goes to the service before any PLAY intent, so the TRACK_INDEX extra in
            // that intent refers to this list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                // A remote episode needs the cache service to choose between cache, stream and
                // download; local files and resources go to the branch at the end.
                if (!item.isLocalFile() && !item.isResource()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (this.audioCacheService != null) {
                            // A cached copy is played whatever the play mode is.
                            if (this.audioCacheService.isCached(item.url)) {
                                Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
                                // Playback resumes from the slider position, which is also stored
                                // as this URL's saved progress; for example a slider left at 90000
                                // sends SEEK_TO 90000 and saves 90000.
                                int seek_position = this.getSeekProgress();
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.SEEK_TO", seek_position);
                                this.audioCacheService.setProgress(item.url, seek_position);
                                Status status;
                                // STREAMING is shown when the service is already streaming this
                                // same file, since the cached copy is not in use yet; otherwise
                                // PLAYING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()) {
                                    status = Status.STREAMING;
                                } else {
                                    status = Status.PLAYING;
                                }

                                this.showCacheStatus(status);
                                this.startAudioService(intent);
                                return;
                            }

                            // playMode comes from PodcastPreferences and is re-read in every
                            // onStart. The STREAM_GROUP context item passes STREAM regardless of
                            // the preference.
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
                                int seek_position = this.getSeekProgress();
                                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.SEEK_TO", seek_position);
                                this.audioCacheService.setProgress(item.url, seek_position);
                                Status status;
                                // Conversely, PLAYING is shown when the service already plays this
                                // file from its cached copy; otherwise STREAMING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingCached()) {
                                    status = Status.PLAYING;
                                } else {
                                    status = Status.STREAMING;
                                }

                                this.showCacheStatus(status);
                                this.startAudioService(intent);
                                return;
                            }

                            // Neither cached nor streamed: download first. canDownload is false
                            // while the file is queued, downloading, downloaded or playing, so
                            // repeated taps start nothing new.
                            if (this.canDownload(item.url)) {
                                String from_uri = item.url;
                                if (from_uri != null && from_uri.length() > 0) {
                                    if (ConnectivityChecker.isExternalStorageAvailable()) {
                                        // The slider position is saved before the download starts,
                                        // so playback begun after it can resume from there.
                                        this.audioCacheService.setProgress(item.url, this.getSeekProgress());
                                        // The second argument is true here, while the download
                                        // menu item passes false; the intent fallbacks carry the
                                        // same choice in the AUTOPLAY extra. A false result means
                                        // the cache service did not start the download.
                                        boolean started = this.audioCacheService.download(from_uri, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }

                                return;
                            }
                        } else {
                            // A remote episode cannot be played without the cache service; the
                            // user gets a toast and no playback starts.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and resources play at once with no cache check; the saved
                    // progress is written only when the cache service is bound.
                    Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
                    int seek_position = this.getSeekProgress();
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.SEEK_TO", seek_position);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.url, seek_position);
                    }
                    this.showCacheStatus(Status.PLAYING);
                    this.startAudioService(intent);
                }

            }
        }
    }

    /**
     * Acts only when the service is on this episode of this playlist, so the pause control on
     * another episode's screen does nothing. The cache status is set to PAUSED before the PAUSE
     * intent goes to the service.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFileUri(), Status.PAUSED);
            }

            this.startService(new Intent("cloud.torviria.mahmudshahatanwer.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }

    }

    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.stop();
        }

    }

    /**
     * Starting also forces the text visible, so the first state after the call is shown; the
     * blinker then toggles it.
     */
    private void startBlinking() {
        if (this.blinker != null && this.timeCurrentText != null) {
            this.blinker.start();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Null or empty names never match, so a broadcast without a file name is ignored.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(this.getCurrentFileUri());
    }

    /**
     * True whenever the service holds this playlist and its current index equals trackIndex,
     * whether it is playing, paused or stopped; callers add isPlaying or isPaused when they need
     * the actual state.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Same playlist as the service, whichever episode the service is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * DOWNLOADING only; isQueuedOrDownloading also counts QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            Status status = this.audioCacheService.getStatus(uri);
            return status == Status.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            Status status = this.audioCacheService.getStatus(uri);
            return status == Status.QUEUED || status == Status.DOWNLOADING;
        }
    }

    /**
     * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example
     * CANCELLED or ERROR, so a failed or cancelled download can be started again; false without a
     * cache service.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            Status status = this.audioCacheService.getStatus(uri);
            return status != Status.QUEUED && status != Status.DOWNLOADING && status != Status.DOWNLOADED && status != Status.PLAYING;
        }
    }

    /**
     * Compares the playlist's own current index, which follows the service once the service's
     * instance has been adopted.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * STOPPED and READY clear the line instead of showing a label; every other status shows the
     * label it gives for this context.
     */
    private void showCacheStatus(Status state) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (state != Status.STOPPED && state != Status.READY) {
                this.statusText.setText(state.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    private void showStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * NONE is returned for every URL while the cache service is not bound.
     */
    private Status getCacheStatus(String uri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : Status.NONE;
    }

    /**
     * Puts the bar at 0 and the time at 0:00 without touching the saved progress in the cache.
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
     * Redraws controls from the service's own state, after showTrack has set a new episode.
     * Playing and stopped make the current time blink, paused stops the blinking, and preparing
     * shows the buffering text only for a remote episode without a cached copy.
     */
    private void updateUiFromService() {
        if (this.audioService != null) {
            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
            AudioService.State serviceState = this.audioService.getPlayerState();
            if (serviceState == AudioService.State.Playing) {
                this.updateSeekBar();
                this.startBlinking();
                // The cache status wins over the plain PLAYING label when it has one, for example
                // DOWNLOADED.
                this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), Status.PLAYING));
            } else if (serviceState == AudioService.State.Paused) {
                this.stopBlinking();
                this.showCacheStatus(Status.PAUSED);
            } else if (serviceState == AudioService.State.Stopped) {
                this.resetProgress();
                this.startBlinking();
                this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), Status.STOPPED));
            } else if (serviceState == AudioService.State.Preparing) {
                this.startBlinking();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.url))) {
                        this.showStatusText(this.getString(R.string.buffering));
                    }
                }
            }

        }
    }

    /**
     * Same mapping as updateUiFromService, but for a state taken from a STATE_CHANGED broadcast
     * rather than read from the service.
     */
    private void showPlaybackState(AudioService.State state) {
        this.updatePlayPauseButtons(state == AudioService.State.Playing);
        if (state == AudioService.State.Playing) {
            this.updateSeekBar();
            this.startBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), Status.PLAYING));
        } else if (state == AudioService.State.Paused) {
            this.stopBlinking();
            this.showCacheStatus(Status.PAUSED);
        } else if (state == AudioService.State.Stopped) {
            this.resetProgress();
            this.startBlinking();
            this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), Status.STOPPED));
        } else if (state == AudioService.State.Preparing) {
            this.startBlinking();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.url))) {
                    this.showStatusText(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns the cache service's status for uri unless it is NONE or the service is unbound; for
     * example DOWNLOADING stays DOWNLOADING, while NONE becomes the fallback.
     */
    private Status resolveCacheState(String uri, Status fallback) {
        Status s = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : Status.NONE;
        return s != Status.NONE ? s : fallback;
    }

    /**
     * The slider value is the position playback starts from; 0 when the seek bar cannot be found.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears the reference. When the
     * service is prepared on this episode, the bar takes the live duration and position and the
     * one-second updater is started; otherwise the bar shows the cache's saved position for the
     * episode.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean playlist_is_current_service = this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
            boolean is_current_track = playlist_is_current_service && this.audioService.currentTrackIndex == this.trackIndex;
            boolean player_prepared = this.audioService.isPrepared();
            String duration_text;
            int progress;
            int duration;
            if (player_prepared && is_current_track) {
                // The max comes from the service duration, so positions reported by the service
                // map straight onto the bar.
                this.seekBar.setMax(this.audioService.getDuration());
                progress = this.audioService.getCurrentPosition();
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    duration_text = TimeFormatter.formatTime(progress);
                } else {
                    this.seekBar.setProgress(0);
                    duration_text = "0:00";
                }

                this.setCurrentTime(duration_text);
                // A zero or negative duration is shown as 0:00.
                duration = this.audioService.getDuration();
                if (duration > 0) {
                    duration_text = TimeFormatter.formatTime(duration);
                } else {
                    duration_text = "0:00";
                }

                this.setTotalTime(duration_text);
                if (this.audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which keeps reposting itself while the
                    // service plays.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // Not the live track: the saved position is shown, so the slider marks where
                // playback will resume.
                AudioItem current_item = null;
                if (this.playlist != null) {
                    current_item = this.playlist.getItem(this.trackIndex);
                }

                if (this.audioCacheService != null && current_item != null) {
                    progress = this.audioCacheService.getProgress(current_item.url);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is set again on every call; it reads the fields when it fires, so later
            // service or playlist changes are seen.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar arg0, int progress, boolean changedByUser) {
                    // Only user drags count; the code's own setProgress calls fire this callback
                    // too, with changedByUser false, and are ignored.
                    if (changedByUser && audioService != null) {
                        boolean playlist_is_current_service = playlist != null && playlist.isSame(audioService.getPlaylist());
                        boolean is_current_track = playlist_is_current_service && audioService.currentTrackIndex == trackIndex;
                        // The service seeks only when it is on this episode; otherwise the new
                        // position is just stored and is sent as SEEK_TO when playback starts.
                        if (is_current_track) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }

                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });
            // The pause button shows only when the service is playing this very episode.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && is_current_track);
        }
    }

    private void setCurrentTime(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }

    }

    /**
     * Shows the episode at index and makes it trackIndex; an index for which getItem returns null
     * changes nothing, not even trackIndex.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String contents = item.description;
                String date_text = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // The date is shown relative to now with minute resolution, abbreviated.
                        // A pubDate that DateParser cannot read is shown as it is.
                        date_text = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date_text = item.pubDate;
                    }
                }

                TextView view = (TextView)this.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }

                TextView track_view = (TextView)this.findViewById(R.id.track_text);
                String track_text;
                // Counts from one: trackIndex 2 in a list of 10 gives x_of_y the values 3 and 10.
                if (this.trackIndex != -1 && this.playlist != null) {
                    track_text = this.getString(R.string.x_of_y, new Object[]{this.trackIndex + 1, this.playlist.size()});
                    if (track_view != null) {
                        track_view.setText(track_text);
                        track_view.setVisibility(View.VISIBLE);
                    }
                } else if (track_view != null) {
                    track_view.setVisibility(View.GONE);
                }

                TextView date_view = (TextView)this.findViewById(R.id.date_text);
                // The date line is hidden when there is no date text.
                if (date_text != null && date_text.length() > 0) {
                    if (date_view != null) {
                        date_view.setText(date_text);
                        date_view.setVisibility(View.VISIBLE);
                    }
                } else if (date_view != null) {
                    date_view.setVisibility(View.GONE);
                }

                view = (TextView)this.findViewById(R.id.description_text);
                String description_str;
                if (view != null) {
                    description_str = contents;
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as it is.
                    if (contents == null) {
                        description_str = this.getString(R.string.no_description);
                    }

                    view.setText(description_str);
                }

                TextView artist_heading = (TextView)this.findViewById(R.id.artist_heading);
                View artist_line = this.findViewById(R.id.artist_line);
                view = (TextView)this.findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(artist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }

                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Refreshes the cache status; the download bar is hidden unless this episode is
                // downloading.
                this.updateStatus(item.url);
                if (this.getCacheStatus(item.url) != Status.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The saved position is restored, then the seek bar max comes from the feed
                // duration scaled by 1000, for example 1800 becomes 1800000, and the total time is
                // shown from formatDuration.
                this.restoreProgress(item.url);
                if (item.duration > 0) {
                    track_text = TimeFormatter.formatDuration(item.duration);
                    this.setTotalTime(track_text);
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menu items and controls are refreshed last, once trackIndex points at the new
                // episode.
                this.updateGoToCurrentTrackItem();
                this.updateMenuItems();
                this.updateUiFromService();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityNames.getName(this, this.parentClassIndex)).append(")");
            }
        }

    }

    /**
     * Visible when the service is bound, an episode is shown, the service holds this playlist and
     * the playlist's current episode is a different one; the menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (this.goToCurrentTrack != null) {
            boolean visible = this.goToCurrentTrack.isVisible();
            boolean enable = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (visible != enable) {
                this.goToCurrentTrack.setVisible(enable);
                this.supportInvalidateOptionsMenu();
            }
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
     * Unlike updateSeekBar, a zero or missing saved position leaves the bar and the time
     * untouched.
     */
    private void restoreProgress(String from_uri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(from_uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }

    }


    /**
     * textColor -1 derives the tint from the theme: the toolbar_theme attribute is resolved and
     * ThemeUtils.contrastColor of its colour is used; if the attribute does not resolve, the
     * previous tint stays. Any other value is used as given. The tint then goes to the play and
     * pause icons, where SRC_IN keeps their shape and replaces their colour, and to five text
     * views.
     */
    private void applyTintColor(int textColor) {
        if (textColor == -1) {
            int toolbar_color_attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_color_attr != 0) {
                this.tintColor = ThemeUtils.contrastColor(ThemeUtils.resolveColor(this, toolbar_color_attr));
            }
        } else {
            this.tintColor = textColor;
        }

        ImageView image_view = (ImageView)this.findViewById(R.id.play);
        if (image_view != null) {
            image_view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView)this.findViewById(R.id.pause);
        if (image_view != null) {
            image_view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView)this.findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(this.tintColor);
        }

        text_view = (TextView)this.findViewById(R.id.status_text);
        if (text_view != null) {
            text_view.setTextColor(this.tintColor);
        }

        text_view = (TextView)this.findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(this.tintColor);
        }

        text_view = (TextView)this.findViewById(R.id.track_text);
        if (text_view != null) {
            text_view.setTextColor(this.tintColor);
        }

        text_view = (TextView)this.findViewById(R.id.date_text);
        if (text_view != null) {
            text_view.setTextColor(this.tintColor);
        }

    }

    /**
     * A context menu can arrive already holding items, so an id is added only if it is not there
     * yet.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int item_id, int string_id) {
        if (menu.findItem(item_id) == null) {
            menu.add(Menu.NONE, item_id, Menu.NONE, string_id);
        }

    }

    /**
     * URL of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex; the receivers compare incoming URLs with it.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.url;
            }
        }

        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast25766_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * The same array that onCreate searches to find parentClassIndex.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the control views before looking them up: the play and pause buttons live in the
     * episode_controls layout that the stub inflates, so they cannot be found before it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast25766_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) keeps the ids
        // declared in episode_controls. A failed inflation hides the stub.
        ViewStub controls_stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controls_stub != null) {
            controls_stub.setLayoutResource(R.layout.episode_controls);
            controls_stub.setInflatedId(View.NO_ID);
            View stub_view = controls_stub.inflate();
            if (stub_view == null) {
                controls_stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        // Registering for a context menu makes a long press on play, pause or the buttons
        // container open the menu built in onCreateContextMenu.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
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

        if (this.parentClassIndex == -1) {
            // Position of this podcast among the parent activity classes, or -1.
            int[] class_arrays = {R.array.activity_000_classes};
            int found_index = -1;
            // The labelled break leaves both loops at the first match; for example an entry
            // "Podcast25766" at position 3 matches when the package name is
            // cloud.torviria.mahmudshahatanwer, giving index 3.
            search:
            for (int array_id : class_arrays) {
                String[] class_names = this.getResources().getStringArray(array_id);
                String prefix = this.getPackageName() + ".";
                for (int k = 0; k < class_names.length; k++) {
                    if ("cloud.torviria.mahmudshahatanwer.Podcast25766".equals(prefix + class_names[k])) {
                        found_index = k;
                        break search;
                    }
                }
            }
            this.parentClassIndex = found_index;
        }

        // The restored trackIndex is displayed by onStart, which loads the playlist first.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast25766_PlaylistManager.getCachedPlaylist();
                this.showTrack(track_index);
            }
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        LinearLayout adLinearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        ActivityCleaner.loadContentAd(this, adLinearLayout);
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Theme-derived tint until onToolbarSwatchReady supplies the toolbar colours.
        this.applyTintColor(-1);
    }

    /**
     * Layout for this screen; onCreate then looks up the music_controls stub and the other views
     * in it.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Order matters: playlist, then episode, then play mode, then service binds and receivers, and
     * last the seek bar refresh, which does nothing until the playback service has connected.
     */
    public void onStart() {
        super.onStart();
        // When no playlist is held, the podcast's cached playlist is used.
        if (this.playlist == null) {
            this.playlist = Podcast25766_PlaylistManager.getCachedPlaylist();
        }

        if (this.playlist != null) {
            Intent intent;
            int track_index;
            // A known trackIndex, from a saved state or an earlier showTrack, wins over the
            // launching intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                track_index = this.trackIndex;
                this.showTrack(track_index);
            } else {
                intent = this.getIntent();
                if (intent != null) {
                    track_index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track_index != -1) {
                        this.showTrack(track_index);
                    }
                }
            }
        }

        // Read again on every start so a change made on the preferences screen applies when the
        // user returns.
        this.playMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // The playback service is only bound here, with BIND_AUTO_CREATE; startService is called
        // in startAudioService when playback begins.
        if (!this.audioServiceBound && !this.audioServiceStartRequested) {
            this.audioServiceStartRequested = true;
            intent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and the binding is marked important with
        // BIND_IMPORTANT.
        if (!this.audioCacheBound && !this.audioCacheStartRequested) {
            this.audioCacheStartRequested = true;
            intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            // Already bound: repeat the cache selection the connection callback makes, since no
            // callback arrives for an existing binding.
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.preloadCache("Podcast25766_cache.dat");
        }

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            // Actions broadcast by the playback service over LocalBroadcastManager;
            // NOW_PLAYING_TEXT_CHANGED is received but the receiver takes no action on it.
            intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            // Downloader actions whose progress, cancellation and errors drive the download bar
            // and status line.
            intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            // Cache-service actions; DOWNLOADED and ALREADY_IN_CACHE share one handler in the
            // receiver.
            intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }

        this.updateSeekBar();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The cache is saved before unbinding, while audioCacheService is still set. Each flag pair is
     * reset so the next onStart binds again, and the receivers are removed so no broadcast reaches
     * a stopped screen.
     */
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStartRequested = false;
            this.audioService = null;
        }

        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheStartRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropped so the next lookup finds the views again after the screen returns.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A new launch reuses this instance: the intent is replaced, the cached playlist is taken if
     * there is one, and a valid TRACK_INDEX is shown at once, which also sets trackIndex for the
     * following onStart.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist current_playlist = Podcast25766_PlaylistManager.getCachedPlaylist();
            if (current_playlist != null) {
                this.playlist = current_playlist;
            }

            int track_index = intent.getIntExtra("TRACK_INDEX", -1);
            if (track_index != -1) {
                this.showTrack(track_index);
            }
        }

    }

    /**
     * Only the index is saved; onStart reloads the playlist from the playlist manager.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Closes this screen, then runs the default back handling.
     */
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Recomputes item visibility each time the menu is shown. The go-to-current-track item needs
     * the service on this playlist, with a current index other than -1 and other than the shown
     * episode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentTrack != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean visible = this.playlist.isSame(this.audioService.getPlaylist());
                int current_track_index = this.playlist.getCurrentIndex();
                this.goToCurrentTrack.setVisible(visible && current_track_index != -1 && current_track_index != this.trackIndex);
            } else {
                this.goToCurrentTrack.setVisible(false);
            }
        }

        // is_stored is true for a remote episode not yet in the cache; download needs that plus
        // canDownload, cancel needs it plus a queued or downloading status, and delete needs a
        // remote episode that is cached.
        boolean is_stored;
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String from_uri = this.getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(from_uri)) {
                is_stored = true;
            } else {
                is_stored = false;
            }

            boolean item_visible;
            if (this.downloadItem != null) {
                if (is_stored && this.canDownload(from_uri)) {
                    item_visible = true;
                } else {
                    item_visible = false;
                }

                this.downloadItem.setVisible(item_visible);
            }

            if (this.cancelDownloadItem != null) {
                if (is_stored && this.isQueuedOrDownloading(from_uri)) {
                    item_visible = true;
                } else {
                    item_visible = false;
                }

                this.cancelDownloadItem.setVisible(item_visible);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri()));
            }
        } else {
            // Downloads disabled, no cache service or no playlist: all three cache items are
            // hidden.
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

    /**
     * backColor -1 leaves the header and controls backgrounds unchanged; textColor is passed on,
     * where -1 again means a theme-derived tint.
     */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTintColor(textColor);
    }

    /**
     * After a delayed ad load, the content ad is placed into contentAdLayout again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        ActivityCleaner.loadContentAd(this, (LinearLayout)  this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The four item references are kept for later visibility changes; the share item stays, shown
     * as an action with the share icon, only when shareEnabled is true.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menu_inflater = this.getMenuInflater();
        menu_inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem share_item;
        if (this.shareEnabled) {
            share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share_item != null) {
                    share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menu_inflater, menu, true);
    }

    /**
     * Sets the three cache items to match the cache state of the shown episode, and invalidates
     * the menu once if any visibility changed, so onPrepareOptionsMenu runs again. The cancel item
     * here needs DOWNLOADING, while onPrepareOptionsMenu also accepts QUEUED.
     */
    private void updateMenuItems() {
        if (this.audioCacheService != null && this.playlist != null) {
            boolean menu_updated = false;
            String from_uri = this.getCurrentFileUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean is_stored = false;
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(from_uri)) {
                is_stored = true;
            }

            boolean was_visible;
            if (this.downloadItem != null) {
                was_visible = this.downloadItem.isVisible();
                boolean show_download = is_stored && this.canDownload(from_uri);
                if (was_visible != show_download) {
                    this.downloadItem.setVisible(show_download);
                    menu_updated = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                was_visible = this.cancelDownloadItem.isVisible();
                boolean show_cancel = is_stored && this.isDownloading(from_uri);
                if (was_visible != show_cancel) {
                    this.cancelDownloadItem.setVisible(show_cancel);
                    menu_updated = true;
                }
            }

            if (this.deleteItem != null) {
                was_visible = this.deleteItem.isVisible();
                // is_stored is reused for the delete condition: a remote episode that is cached.
                is_stored = item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFileUri());
                if (was_visible != is_stored) {
                    this.deleteItem.setVisible(is_stored);
                    menu_updated = true;
                }
            }

            if (menu_updated) {
                this.supportInvalidateOptionsMenu();
            }
        } else {
            // No cache service or no playlist: any visible cache item is hidden.
            boolean menu_updated = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menu_updated = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menu_updated = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menu_updated = true;
            }

            if (menu_updated) {
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Cache actions fall back to intents sent to the cache service when it is not bound; cancel
     * has no such fallback and does nothing then.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentFileUri());
                } else {
                    intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    // Passes false, the same choice the fallback intent makes with AUTOPLAY false.
                    this.audioCacheService.download(this.getCurrentFileUri(), false);
                } else {
                    intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Moves the screen to the episode the playlist marks as current; a toast explains when
            // there is none or when there is no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int current_track_index = this.playlist.getCurrentIndex();
                    if (current_track_index != -1) {
                        this.showTrack(current_track_index);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            // Rewinds the service whenever it holds this playlist, even on another episode; the
            // saved progress of the playlist's current item is reset, and the slider only when the
            // shown episode is the service's.
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem current_item = this.playlist.getCurrentItem();
                        if (current_item != null) {
                            this.audioCacheService.setProgress(current_item.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.share:
                // Without a playlist the message is the screen title. With an item it is the
                // title, then author, album and date in parentheses as present, then the URL; for
                // example title T, author A, no album and a date that parses give "T (A, <date>)
                // url".
                String share_text = "";
                String message = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audio_item = this.playlist.getItem(this.trackIndex);
                    if (audio_item != null) {
                        share_text = audio_item.title;
                        String author = audio_item.author;
                        String album = audio_item.album;
                        String pub_date = audio_item.pubDate;
                        boolean has_author = author != null && author.length() > 0;
                        boolean has_album = album != null && album.length() > 0;
                        boolean has_pub_date = pub_date != null && pub_date.length() > 0;
                        // Parts inside the parentheses are joined with ", " only after a preceding
                        // part; a date that does not parse is left out.
                        if (has_author || has_album || has_pub_date) {
                            share_text = share_text + " (";
                            Date date;
                            if (has_author) {
                                share_text = share_text + author;
                                if (has_album) {
                                    share_text = share_text + ", " + album;
                                }

                                if (has_pub_date) {
                                    date = DateParser.parse(pub_date);
                                    if (date != null) {
                                        share_text = share_text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (has_album) {
                                share_text = share_text + album;
                                if (has_pub_date) {
                                    date = DateParser.parse(pub_date);
                                    if (date != null) {
                                        share_text = share_text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (has_pub_date) {
                                date = DateParser.parse(pub_date);
                                if (date != null) {
                                    share_text = share_text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            share_text = share_text + ")";
                        }

                        share_text = share_text + " ";
                        share_text = share_text + audio_item.url;
                    }

                    message = share_text;
                }

                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                // The text is placed in the listening_to string and offered to any app that
                // accepts plain text.
                share_intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, new Object[]{message}));
                this.startActivity(share_intent);
                return true;
            // Stop goes to the service as an intent when it holds this playlist, whichever episode
            // it plays.
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    Intent stop_intent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stop_intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The ids match the items added in onCreateContextMenu. Only the play items, STREAM_GROUP and
     * PLAY_GROUP, and a completed DOWNLOAD_GROUP break out to the analytics call at the end. The
     * others return at once.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int request_code;
        AudioItem audio_item;
        switch(item.getItemId()) {
            // Download then play: a PendingIntent that plays this episode is handed to the cache
            // service, with a fresh request code so it is not merged with an earlier one.
            case Podcast25766.DOWNLOAD_GROUP:
                if (this.playlist != null) {
                    audio_item = this.playlist.getItem(this.trackIndex);
                    if (audio_item != null) {
                        request_code = RequestCodes.next();
                        PendingIntent intent = Podcast25766.createPlayPendingIntent(this, this.playlist, this.trackIndex, audio_item.title, request_code);
                        if (this.audioCacheService != null) {
                            // Not bound: the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent attached.
                            this.audioCacheService.startDownload(this.getCurrentFileUri(), false, true, intent);
                        } else {
                            Intent inner_intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            inner_intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", this.getCurrentFileUri());
                            inner_intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY", true);
                            inner_intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY_INTENT", intent);
                            this.startService(inner_intent);
                        }

                        break;
                    }
                }

                // Reached without a playlist or item; no download is started.
                return true;
            // Download without playback, as the options-menu download item does.
            case Podcast25766.DOWNLOAD_ONLY_GROUP:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case Podcast25766.CANCEL_DOWNLOAD_GROUP:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            // STREAM_GROUP always streams; PLAY_GROUP follows the saved play mode, like the play
            // button.
            case Podcast25766.STREAM_GROUP:
                this.startPlayback(PlayMode.STREAM);
                break;
            case Podcast25766.PLAY_GROUP:
                this.startPlayback(this.playMode);
                break;
            // Pause acts only when the service is on this episode.
            case Podcast25766.PAUSE_GROUP:
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                }

                return true;
            case Podcast25766.STOP_GROUP:
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("cloud.torviria.mahmudshahatanwer.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                return true;
            // Same rewind steps as the options-menu rewind item.
            case Podcast25766.REWIND_GROUP:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        audio_item = this.playlist.getCurrentItem();
                        if (audio_item != null) {
                            this.audioCacheService.setProgress(audio_item.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // Deletes the cached copy, directly when bound or through a DELETE intent.
            case Podcast25766.DELETE_GROUP:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(this.getCurrentFileUri());
                    return true;
                }

                Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the long-press menu from the shown episode's cache state. Without a cache service or
     * playlist only the header is set. A local, cached or missing item gets play, pause and stop
     * entries; a remote uncached one gets download, cancel, stream, pause and stop entries as they
     * apply. Rewind and delete can be added in either case.
     */
    public void onCreateContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo menu_info) {
        super.onCreateContextMenu(menu, anchor, menu_info);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item == null || !item.isRemote() || this.audioCacheService.isCached(this.getCurrentFileUri())) {
                // Without a playback service only play can be offered.
                if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Podcast25766.PLAY_GROUP, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play unless this episode is already playing; pause while it plays; stop
                    // while it plays or is paused.
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Podcast25766.PLAY_GROUP, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Podcast25766.PAUSE_GROUP, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, Podcast25766.STOP_GROUP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries need downloads enabled and a status that allows a new download.
                if (downloadEnabled && this.canDownload(this.getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, Podcast25766.DOWNLOAD_GROUP, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, Podcast25766.DOWNLOAD_ONLY_GROUP, R.string.audio_context_menu_download);
                }

                if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, Podcast25766.CANCEL_DOWNLOAD_GROUP, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused.
                boolean can_stream = false;
                String from_uri = this.getCurrentFileUri();
                if (this.audioCacheService != null) {
                    Status status = this.audioCacheService.getStatus(from_uri);
                    if (status != Status.STREAMING && status != Status.DOWNLOADING && status != Status.DOWNLOADED && status != Status.PLAYING && status != Status.PAUSED) {
                        can_stream = true;
                    }
                }

                if (can_stream) {
                    addMenuItemIfMissing(menu, Podcast25766.STREAM_GROUP, R.string.audio_context_menu_stream);
                }

                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, Podcast25766.PAUSE_GROUP, R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, Podcast25766.STOP_GROUP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind needs the slider past zero.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, Podcast25766.REWIND_GROUP, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache service reports the URL as cached.
            if (this.audioCacheService.isCached(this.getCurrentFileUri())) {
                addMenuItemIfMissing(menu, Podcast25766.DELETE_GROUP, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * The play button follows the stored play mode, unlike STREAM_GROUP.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View view) {
            Podcast25766_Episode.this.startPlayback(Podcast25766_Episode.this.playMode);
            Podcast25766_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies playback-service broadcasts to this screen. STATE_CHANGED is applied only for player
     * type 2 and when the broadcast item is the playlist's current item at trackIndex; every other
     * state change shows this episode as idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mahmudshahatanwer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.STATE");
                int player_type = intent.getIntExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.torviria.mahmudshahatanwer.extra.CURRENT_ITEM");
                if (player_type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSame(playlist.getCurrentItem())) {
                    // The state name is converted with valueOf, so it must be one of the
                    // AudioService.State names.
                    showPlaybackState(AudioService.State.valueOf(state));
                    // Once playing, the go-to-current-track item is refreshed.
                    if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    // Any other case, such as a broadcast about a different episode or player
                    // type, shows this episode idle: position cleared, play button shown, time
                    // blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("cloud.torviria.mahmudshahatanwer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the slider and are stored as saved
                // progress, so the episode can resume there later.
                String file = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FILE");
                if (Podcast25766_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("cloud.torviria.mahmudshahatanwer.extra.SEEK_POSITION", 0);
                    String text;
                    if (Podcast25766_Episode.this.getSeekBar() != null) {
                        Podcast25766_Episode.this.seekBar.setProgress(position);
                        text = TimeFormatter.formatTime(position);
                        Podcast25766_Episode.this.setCurrentTime(text);
                    }

                    if (Podcast25766_Episode.this.audioCacheService != null) {
                        Podcast25766_Episode.this.audioCacheService.setProgress(file, position);
                    }
                }
            } else if (!"cloud.torviria.mahmudshahatanwer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // When the service moves to another track the screen follows it; the same index is
                // ignored.
                if ("cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED".equals(action)) {
                    int new_track_index = intent.getIntExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", -1);
                    if (new_track_index != trackIndex) {
                        showTrack(new_track_index);
                    }
                } else if ("cloud.torviria.mahmudshahatanwer.broadcast.ERROR".equals(action) && audioService != null) {
                    // Errors are shown only while the playback service is bound.
                    showCacheStatus(Status.ERROR);
                }
            }

        }
    }

    /**
     * Applies cache-service broadcasts about the shown episode or this podcast's cache files; each
     * branch checks the broadcast's file name or URL before acting.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from_uri;
            String status_text;
            // A finished load of either cache file can change the cached state of the shown
            // episode, so the menu is refreshed.
            if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.LOADED".equals(action)) {
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FILENAME");
                if (from_uri != null && (from_uri.equals("audio_cache.dat") || from_uri.equals("Podcast25766_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if (!"cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADED".equals(action) && !"cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DELETED".equals(action)) {
                    from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                    if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                        // The deleted message stays 4500 ms, then the status line returns to the
                        // playback or cache state and the menu is refreshed.
                        status_text = context.getString(R.string.status_deleted);
                        showStatusText(status_text);
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(Status.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast25766_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.CANCELLED".equals(action)) {
                    from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                    if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                        // CANCELLED also makes canDownload true again, so the refreshed menu
                        // offers the download once more.
                        showCacheStatus(Status.CANCELLED);
                        updateMenuItems();
                    }
                } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ERROR".equals(action)) {
                    from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                    if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                        // A message from the service is shown inside the error_message string;
                        // without one the generic ERROR label is used.
                        String error_message = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            status_text = context.getString(R.string.error_message, new Object[]{error_message});
                            showStatusText(status_text);
                        } else {
                            showCacheStatus(Status.ERROR);
                        }

                        updateMenuItems();
                    }
                } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FILE");
                    if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                        status_text = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.STATUS");
                        if (status_text != null) {
                            // STATUS must be a Status constant name for valueOf.
                            Status status = Status.valueOf(status_text);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            } else {
                // Completed or already cached: hide the download bar, show DOWNLOADED and store
                // that status, with the service's current position when the playback service is
                // bound; -1 marks it unbound, and then only the status is stored.
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(Status.DOWNLOADED);
                    Status new_status = Status.DOWNLOADED;
                    if (audioCacheService != null && playlist != null) {
                        int progress;
                        if (audioService != null) {
                            progress = audioService.getCurrentPosition();
                        } else {
                            progress = -1;
                        }

                        if (progress != -1) {
                            audioCacheService.setProgressAndStatus(from_uri, progress, new_status);
                        } else {
                            audioCacheService.setStatus(from_uri, new_status);
                        }
                    }
                }
            }

        }
    }

    /**
     * Drives the download bar and status line from downloader broadcasts about the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String from_uri;
            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    long bytes_downloaded = intent.getLongExtra("cloud.torviria.mahmudshahatanwer.extra.PROGRESS_BYTES", 0L);
                    long total_size = intent.getLongExtra("cloud.torviria.mahmudshahatanwer.extra.TOTAL_BYTES", 0L);
                    int progress;
                    int max_progress;
                    // With a known total, the status shows bytes of total and both counts go to
                    // the bar through progressValue; the bar hides once progress reaches the max.
                    // With no total, only the downloaded byte count is shown.
                    if (total_size > 0L) {
                        showStatusText(TimeFormatter.formatProgress(context, bytes_downloaded, total_size, context.getString(R.string.downloading_x_of_y_bytesize)));
                        progress = TimeFormatter.progressValue(bytes_downloaded);
                        max_progress = TimeFormatter.progressValue(total_size);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max_progress);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max_progress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusText(TimeFormatter.formatDownloaded(context, bytes_downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    // Cancel and error both hide the download bar and refresh the menu.
                    showCacheStatus(Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.ERROR".equals(action)) {
                from_uri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && from_uri.equals(getCurrentFileUri())) {
                    String error_message = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE");
                    if (error_message != null && error_message.length() > 0) {
                        String status_text = context.getString(R.string.error_message, new Object[]{error_message});
                        showStatusText(status_text);
                    } else {
                        showCacheStatus(Status.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

        }
    }

    /**
     * The pause button calls pausePlayback, which ignores the tap unless the service is on this
     * episode.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View view) {
            Podcast25766_Episode.this.pausePlayback();
        }
    }
}

package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven through its intents on Robolectric's MediaPlayer: play, pause, resume, seek
 * and stop; the end of a track under each repeat mode; NEXT and PREV; a broken source; a PLAY that
 * waits for its playlist; and a remote item played from the cache or streamed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ID = "cloud.torviria.mahmudshahatanwer.Podcast25766";

    private final ServiceRunner services = new ServiceRunner();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the screens' receivers do
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A playlist of URL items "Episode i" at urls, each registered as a source of durationMs (if > 0). */
    private static Playlist playlist(int durationMs, Playlist.RepeatMode repeat,
            Playlist.ShuffleMode shuffle, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Episode " + i;
            types[i] = "URL";
            if (durationMs > 0) {
                media(urls[i], durationMs);
            }
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Podcast25766/podcast_playlist_0");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setArrays(urls, titles, titles, types).build();
    }

    private static ShadowMediaPlayer.MediaInfo media(String source, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    private AudioService start(Playlist playlist) {
        service = services.get(AudioService.class);
        service.setPlaylist(playlist);
        service.playerType = 2;
        return service;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, services.app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_SEEK_TO, 0);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        String url = "/sdcard/Podcasts/one.mp3";
        Playlist list = playlist(60_000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, url);
        start(list);
        Intent play = new Intent(service.getPlayAction(), null, services.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_SEEK_TO, 5000);
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(60_000, service.getDuration());
        Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
        assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertTrue(list.getItem(0).isSame(state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)));

        // foreground while playing, with the item's title, opening the list screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Episode 0", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Podcast25766.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        idle(3000);
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals(url, position.getStringExtra(AudioService.EXTRA_FILE));
        assertTrue(position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0) >= 7000);

        send(service.getPauseAction(), -1);
        int paused = service.getCurrentPosition();
        assertTrue(service.isPaused() && paused >= 8000);
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(5000);
        send(service.getPlayAction(), 0); // the episode screen sends its seek bar's place as SEEK_TO
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());

        service.seekTo(0);
        idle(0);
        assertEquals(0, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        assertTrue(service.getCurrentPosition() < 1000);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.State.Stopped, list.playerState);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist list = playlist(1000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL,
                "/sdcard/a.mp3", "/sdcard/b.mp3");
        start(list);
        send(service.getPlayAction(), 0);
        idle(1500);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlaying());
        idle(1000); // OFF: the last track ends the playback, and its saved place goes back to 0
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals("/sdcard/b.mp3", position.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(0, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        idle(2500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void nextAndPrevStayInTheList() {
        Playlist list = playlist(60_000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE,
                "/sdcard/0.mp3", "/sdcard/1.mp3", "/sdcard/2.mp3", "/sdcard/3.mp3");
        start(list);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        send(service.getPlayAction(), 0);
        for (int i = 0; i < 20; i++) {
            send(i % 2 == 0 ? service.getNextAction() : service.getPrevAction(), -1);
            int index = service.currentTrackIndex;
            assertTrue(list.isValidIndex(index));
            assertEquals(index, list.getCurrentIndex());
            assertTrue(list.getItem(index).isSame(service.getCurrentItem()));
            assertTrue(service.isPlaying());
        }

        // in order under OFF there is nothing before the first track; a paused service stops on
        // the track it moves to
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        send(service.getPlayAction(), 0);
        send(service.getPrevAction(), -1);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send(service.getPauseAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isStopped());
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void brokenSourceBroadcastsErrorAndStops() {
        Playlist list = playlist(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL,
                "/sdcard/cut.mp3", "/sdcard/missing.mp3"); // missing.mp3: a source nobody can open
        media("/sdcard/cut.mp3", 60_000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        start(list);

        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, list.playerState);
        Intent error = broadcasts.get(broadcasts.size() - 1); // after Stopped, so the screens keep it
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Episode 1"));

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        idle(1000); // fails while playing
        assertTrue(service.isStopped());
        assertEquals("Stopped", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
        assertTrue(last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                .contains("Episode 0"));
    }

    @Test
    public void remoteItemPlaysTheCachedFileElseStreams() {
        services.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        AudioCacheService cache = services.get(AudioCacheService.class);
        String url = "https://example.invalid/ep.mp3";
        start(playlist(60_000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, url));
        idle(0);

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingCached());

        send(service.getStopAction(), -1);
        cache.setPinned(url, true);
        media(cache.getFilePath(url), 60_000);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isPlayingCached() && !service.isStreaming());

        send(service.getStopAction(), -1);
        service.setCacheEnabled(false);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertFalse(service.isPlayingCached());
    }
}

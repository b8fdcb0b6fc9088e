/*
 * Drives AudioService directly through onStartCommand on Robolectric's shadow MediaPlayer, with
 * each track's duration registered beforehand so that moving the main looper's clock plays tracks
 * to their end. setUp records every position and track-changed broadcast in arrival order, and
 * last() reads that record to check what the service announced. start() must run before send(),
 * because send() uses the service it stores.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * AudioService driven through its intents on Robolectric's MediaPlayer: the end of a track under each
 * repeat mode, and NEXT and PREV in and out of shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ID = "cloud.torviria.mahmudshahatanwer.Podcast25766";

    private final ServiceRunner services = new ServiceRunner();
    /**
     * Broadcasts in arrival order, so last() finds the latest of each action by searching from the
     * end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        services.bindable(AudioCacheService.class, AudioCacheService.ACTION_START); // the service binds it
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the screens' receivers do
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A playlist of URL items "Episode i" at urls, each registered as a source of durationMs. */
    private static Playlist playlist(int durationMs, Playlist.RepeatMode repeat,
            Playlist.ShuffleMode shuffle, String... urls) {
        // The three arrays stay the same length as urls, because setArrays takes them as parallel
        // columns, one entry per playlist item.
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Episode " + i;
            types[i] = "URL";
            // Registering each url with durationMs lets the shadow player prepare it and complete
            // it once the looper clock passes that duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Podcast25766/podcast_playlist_0");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setArrays(urls, titles, titles, types).build();
    }

    private void start(Playlist playlist) {
        service = services.get(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, services.app, AudioService.class);
        // A negative trackIndex sends the bare action; otherwise the intent names the track and a
        // seek to position 0.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_SEEK_TO, 0);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the main-looper tasks already due, so the service's posted work and
        // broadcasts land before the caller asserts.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns null when no broadcast of that action arrived, so a chained getIntExtra fails the
     * test with a NullPointerException.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist list = playlist(1000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL,
                "/sdcard/a.mp3", "/sdcard/b.mp3");
        start(list);
        send(service.getPlayAction(), 0);
        // Track 0 lasts 1000 ms, so after 1500 ms it has ended and track 1 is 500 ms in.
        idle(1500);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertTrue(service.isPlaying());
        // Track 1 started at 1000 ms and ends at 2000 ms, well inside this 1000 ms that takes the
        // clock to 2500 ms.
        idle(1000); // OFF: the last track ends the playback, and its saved place goes back to 0
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals("/sdcard/b.mp3", position.getStringExtra(AudioService.EXTRA_FILE));
        assertEquals(0, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 2500 ms passes track 0's 1000 ms end twice, yet the index stays 0 and playback goes on,
        // 500 ms into the track.
        idle(2500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // NEXT moves from track 0 to track 1 at position 0. That track ends after 1000 ms, and
        // ALL_TRACKS wraps back to track 0, 500 ms in when the check runs.
        send(service.getNextAction(), -1);
        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void nextAndPrevStayInTheList() {
        // At 60,000 ms no track ends during the loop, so every index change comes only from NEXT
        // or PREV.
        Playlist list = playlist(60_000, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE,
                "/sdcard/0.mp3", "/sdcard/1.mp3", "/sdcard/2.mp3", "/sdcard/3.mp3");
        start(list);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        send(service.getPlayAction(), 0);
        for (int i = 0; i < 20; i++) {
            // Twenty sends alternate NEXT and PREV. After each one, the service's index must be
            // valid, must match the playlist's, and must name the same item the service plays.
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
        // Restarts track 0 from the beginning, so the PREV that follows has nothing before it in
        // SEQUENTIAL order under OFF.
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
}

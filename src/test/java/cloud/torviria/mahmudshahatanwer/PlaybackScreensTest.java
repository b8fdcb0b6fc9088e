/*
 * Drives the list and episode screens through clicks, seek-bar drags, toolbar options and row
 * context menus, then checks both AudioService's state and what the screens display. setUp
 * registers the shipped welcome asset with the shadow MediaPlayer under an "asset@offset" key.
 * Each test registers the remote URLs it expects to play, and leaves unregistered any it expects
 * to fail. Every helper that acts on a screen calls services.run() afterwards, so the services
 * have handled the request before anything is checked.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback on the two screens, run as a user would: the list started as its launcher does, an
 * episode opened by a tap on its row, the controls clicked, the seek bar dragged, menu items chosen,
 * with the playback and cache services run as the system would (ServiceRunner).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private static final String EP1 = "https://podcast.torviria.cloud/episodes/episode-1.mp3";
    private static final String EP2 = "https://podcast.torviria.cloud/episodes/episode-2.mp3";
    /**
     * Row index of the asset episode in the list, and also its track index in the service.
     */
    private static final int WELCOME = 2; // the shipped asset episode
    // the list screen's context menu groups
    private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18;

    private final ServiceRunner services = new ServiceRunner();

    @Before
    public void setUp() throws Exception {
        // the cache first: the audio service binds it when it is created
        services.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        // The audio service also answers ACTION_PLAY, which the autoplay test's pending intent
        // relies on.
        services.bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        // an asset reaches the player as a descriptor; name it by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // try-with-resources closes the descriptor once its offset and length are registered. The
        // transform above turns that offset into the key, which should match the one the player
        // gets when the service opens the same asset.
        try (AssetFileDescriptor afd = services.app.getAssets()
                .openFd("Podcast25766/podcast_playlist_0/welcome.wav")) {
            // A 60,000 ms duration is what the episode screen shows as "1:00".
            media(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), 60_000);
        }
    }

    /**
     * Returns the MediaInfo so a test can schedule an error on it, as the broken-source test does.
     */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    /** Long-presses the row and picks the item of the group from the menu it offers. */
    private void contextItem(Podcast25766 list, int index, int group) {
        // Builds the menu the row would offer without showing a dialog, then hands the first item
        // of the wanted group straight to the list's onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ServiceRunner.row(list, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                services.run();
                return;
            }
        }
        throw new AssertionError("row " + index + " offers no item of group " + group);
    }

    private void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        services.run();
    }

    private void option(Activity screen, int id) {
        // The item is looked up in the toolbar's inflated menu; findItem gives null if the screen
        // lacks that id.
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        screen.onOptionsItemSelected(item);
        services.run();
    }

    private String label(CacheItem.Status status) {
        // Uses the status's own label, so the assertions follow whatever text the app defines for
        // each status.
        return status.getLabel(services.app);
    }

    @Test
    public void assetEpisodePlaysPausesResumesSeeksRewindsAndStops() {
        Podcast25766_Episode episode = services.openEpisode(services.startList().get(), WELCOME).get();
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals("Welcome", ServiceRunner.text(episode, R.id.title_text));

        click(episode, R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(label(CacheItem.Status.PLAYING), ServiceRunner.text(episode, R.id.status_text));
        assertEquals("1:00", ServiceRunner.text(episode, R.id.time_total));
        // in the foreground while playing, with the item's title, opening the list screen
        Notification notification = shadowOf(audio()).getLastForegroundNotification();
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Podcast25766.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Three seconds of playback; the screen only moves through the service's broadcasts, so
        // the bar reaching 3000 shows they arrived.
        idle(3000); // the service's position broadcasts move the bar and the time
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", ServiceRunner.text(episode, R.id.time_current));

        click(episode, R.id.pause);
        // Recorded at the pause, so after the 5000 ms idle the resumed position must still be
        // within 100 ms of it.
        int paused = audio().getCurrentPosition();
        assertTrue(audio().isPaused() && shadowOf(audio()).isForegroundStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(label(CacheItem.Status.PAUSED), ServiceRunner.text(episode, R.id.status_text));
        idle(5000);
        click(episode, R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(paused >= 3000 && Math.abs(audio().getCurrentPosition() - paused) < 100);
        assertEquals(label(CacheItem.Status.PLAYING), ServiceRunner.text(episode, R.id.status_text));

        // fromUser is true, as during a real drag, so the screen treats it as a seek request to
        // 30,000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true); // a drag
        // Runs the posted work that carries the seek to the service before the position is read.
        idle(0);
        assertTrue(Math.abs(audio().getCurrentPosition() - 30_000) < 100);
        assertEquals("0:30", ServiceRunner.text(episode, R.id.time_current));

        option(episode, R.id.rewind);
        assertTrue(audio().getCurrentPosition() < 100);
        assertEquals("0:00", ServiceRunner.text(episode, R.id.time_current));
        assertEquals(0, seekBar.getProgress());

        // Plays another 2000 ms so that the stop has a nonzero position to reset to 0.
        idle(2000);
        option(episode, R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ServiceRunner.text(episode, R.id.time_current));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("", ServiceRunner.text(episode, R.id.status_text));
    }

    @Test
    public void remoteEpisodeStreamsThenPlaysItsDownloadedFile() throws Exception {
        // Registering EP1 lets the streamed play prepare; without it the stream would not be a
        // source the player can open.
        media(DataSource.toDataSource(EP1), 60_000);
        Podcast25766_Episode episode = services.openEpisode(services.startList().get(), 0).get();

        click(episode, R.id.play); // the default play mode is STREAM
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(label(CacheItem.Status.STREAMING), ServiceRunner.text(episode, R.id.status_text));
        option(episode, R.id.stop);

        AudioCacheService cache = services.get(AudioCacheService.class);
        // Pins EP1 and marks it downloaded, with a three-byte file at its cache path, so the next
        // play should use the file instead of the stream.
        cache.setPinned(EP1, true);
        cache.setStatus(EP1, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getFilePath(EP1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The shadow player takes its duration from this registration, so the file's few bytes
        // need not be real audio.
        media(DataSource.toDataSource(file.getPath()), 60_000);

        click(episode, R.id.play);
        assertTrue(audio().isPlaying() && audio().isPlayingCached());
        assertEquals(label(CacheItem.Status.PLAYING), ServiceRunner.text(episode, R.id.status_text));
    }

    @Test
    public void listMenuAndControlsDriveTheServiceAndTheRowsFollow() {
        // EP1 lasts 2,000 ms so it ends inside the later 2500 ms idle; EP2 runs long enough not to
        // end.
        media(DataSource.toDataSource(EP1), 2_000);
        media(DataSource.toDataSource(EP2), 60_000);
        Podcast25766 list = services.startList().get();
        String playing = label(CacheItem.Status.PLAYING);
        String paused = label(CacheItem.Status.PAUSED);

        // Welcome is driven from the row menu and the list's control buttons; each step checks the
        // service state and the row label together.
        contextItem(list, WELCOME, PLAY);
        assertTrue(audio().isPlaying());
        assertEquals(WELCOME, audio().currentTrackIndex);
        assertEquals(playing, ServiceRunner.rowStatus(list, WELCOME));
        contextItem(list, WELCOME, PAUSE);
        assertTrue(audio().isPaused());
        assertEquals(paused, ServiceRunner.rowStatus(list, WELCOME));
        click(list, R.id.play);
        assertTrue(audio().isPlaying());
        idle(3000);
        contextItem(list, WELCOME, REWIND);
        assertTrue(audio().getCurrentPosition() < 100);
        click(list, R.id.pause);
        assertEquals(paused, ServiceRunner.rowStatus(list, WELCOME));
        contextItem(list, WELCOME, STOP);
        assertTrue(audio().isStopped());
        assertEquals("", ServiceRunner.rowStatus(list, WELCOME));

        // Streams row 0 from the row menu. Its 2,000 ms end comes inside idle(2500), and the
        // service moves on to track 1.
        contextItem(list, 0, STREAM);
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(playing, ServiceRunner.rowStatus(list, 0));
        idle(2500); // episode 1 ends; the service moves on and so does the list
        assertEquals(1, audio().currentTrackIndex);
        assertEquals(playing, ServiceRunner.rowStatus(list, 1));
        assertEquals("", ServiceRunner.rowStatus(list, 0));
        // PREV from track 1 goes back to track 0, and NEXT then returns to 1; the row showing the
        // playing label follows each move.
        click(list, R.id.prev);
        assertEquals(0, audio().currentTrackIndex);
        assertEquals(playing, ServiceRunner.rowStatus(list, 0));
        click(list, R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        assertEquals(playing, ServiceRunner.rowStatus(list, 1));
        click(list, R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("", ServiceRunner.rowStatus(list, 1));
    }

    @Test
    public void brokenSourceShowsItsErrorOnBothScreens() {
        // EP1 plays, then fails 500 ms in with MEDIA_ERROR_UNKNOWN; EP2 is left unregistered, so
        // it cannot be opened at all.
        media(DataSource.toDataSource(EP1), 60_000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Podcast25766 list = services.startList().get(); // episode 2's URL is no source the player can open
        contextItem(list, 1, STREAM);
        assertTrue(audio().isStopped());
        // The failure shows in the list's track title, formatted with the episode's title.
        assertEquals(services.app.getString(R.string.audio_error_unable_to_play, "Episode 2: Questions and answers"),
                ServiceRunner.text(list, R.id.track_title));
        contextItem(list, 0, STREAM);
        assertTrue(audio().isPlaying());
        // 1000 ms passes the 500 ms error offset, so playback has already stopped.
        idle(1000); // episode 1 fails while playing
        assertTrue(audio().isStopped());
        assertEquals(services.app.getString(R.string.audio_error_unable_to_play, "Episode 1: Getting started"),
                ServiceRunner.text(list, R.id.track_title));

        // Row 1 is EP2 again, so a play from the episode screen fails at once and shows the ERROR
        // label.
        Podcast25766_Episode episode = services.openEpisode(list, 1).get();
        click(episode, R.id.play);
        assertTrue(audio().isStopped());
        assertEquals(label(CacheItem.Status.ERROR), ServiceRunner.text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoplayIntentLoadsThePlaylistForAServiceWithoutOneAndPlays() throws Exception {
        ActivityController<Podcast25766> list = services.startList(); // the first run saves the playlist
        Playlist playlist = Podcast25766_PlaylistManager.getCachedPlaylist();
        // Ends the list screen's lifecycle, then runs the services so they react before the next
        // process is simulated.
        list.pause().stop().destroy();
        services.run();

        ServiceRunner later = new ServiceRunner(); // a new process: its audio service holds nothing
        later.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        media(DataSource.toDataSource(EP2), 60_000);
        // The pending intent asks for track 1, EP2, which is registered just above so the service
        // can stream it.
        Podcast25766.createPlayPendingIntent(later.app, playlist, 1, "Episode 2: Questions and answers", 7).send();
        later.run();

        AudioService service = later.get(AudioService.class);
        // The service's playlist has the same id but is a different instance, so it was loaded
        // from the saved file and not shared from memory.
        assertNotSame(playlist, service.getPlaylist()); // read back from the saved file
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(EP2, service.getCurrentItem().url);

        // a new process whose saved playlist is gone: the play waits for the list to expand it again
        ServiceRunner fresh = new ServiceRunner();
        fresh.bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        fresh.bindable(AudioService.class, AudioService.ACTION_START);
        // With the saved playlist deleted, the service has nothing to load, so play can only
        // happen once startList expands the playlist again.
        fresh.app.deleteFile("Podcast25766_playlist.json");
        Podcast25766.createPlayPendingIntent(fresh.app, playlist, 1, "Episode 2: Questions and answers", 8).send();
        fresh.run();
        fresh.startList();
        service = fresh.get(AudioService.class);
        // The playlist expanded by the newly started list holds three items, and the service plays
        // EP2 from it.
        assertEquals(3, service.getPlaylist().size());
        assertTrue(service.isPlaying());
        assertEquals(EP2, service.getCurrentItem().url);
    }
}

/*
 * Drives the list, episode and settings screens through Robolectric, with a ServiceRunner carrying
 * out their service starts and binds. Before each test, setUp saves a two-episode playlist to
 * Podcast25766_playlist.json. The tests check the texts the screens show, the mode values they
 * store, and that a recreated screen still shows what it held before.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The list, episode and settings screens as a user goes through them, with their services running. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh runner, and its
     * constructor clears the statics an earlier test left behind.
     */
    private final ServiceRunner services = new ServiceRunner();

    @Before
    public void setUp() throws Exception {
        // Bindings are registered before any screen starts, so a screen's bindService connects to
        // the binder of the instance the runner holds.
        services.bindable(AudioCacheService.class, "cloud.torviria.mahmudshahatanwer.AudioCache.action.START");
        services.bindable(AudioService.class, "cloud.torviria.mahmudshahatanwer.audio.action.START");
        // A saved playlist whose episodes carry a date and a duration, as a loaded feed would.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Podcast25766_Episode.class.getName(), "Podcast25766/podcast_playlist_0");
        expander.setArrays(new String[] {"https://podcast.torviria.cloud/1.mp3", "https://podcast.torviria.cloud/2.mp3"},
                new String[] {"First", "Second"}, new String[] {"One.", "Two."}, new String[] {"URL", "URL"});
        // Only the second item gets a date and a duration: 95 seconds, which the episode screen
        // shows as 1:35.
        Playlist playlist = expander.build();
        playlist.items.get(1).pubDate = "Wed, 02 Oct 2002 13:00:00 GMT";
        playlist.items.get(1).duration = 95;
        // The file is saved with the runner's application context.
        new Playlist.PlaylistLoader(playlist).save(services.app, "Podcast25766_playlist.json");
    }

    @Test
    public void aTapOnARowOpensThatEpisode() {
        // Row index 1 is the second episode, "Second".
        Podcast25766_Episode episode = services.openEpisode(services.startList().get(), 1).get();

        assertEquals("Second", ServiceRunner.text(episode, R.id.title_text));
        // The track text is the 1-based position, then the count: index 1 of 2 items reads "2 of
        // 2".
        assertEquals("2 of 2", ServiceRunner.text(episode, R.id.track_text));
        // Only checks that a date is shown, not its format.
        assertTrue(ServiceRunner.text(episode, R.id.date_text).length() > 0);
        assertEquals("Two.", ServiceRunner.text(episode, R.id.description_text));
        // 95 s is 1 minute 35 seconds.
        assertEquals("1:35", ServiceRunner.text(episode, R.id.time_total));
    }

    @Test
    public void thePlayModeChosenInSettingsIsStoredAndReadBack() {
        Podcast25766 list = services.startList().get();
        // The menu item starts the settings screen, which is then built from the intent the shadow
        // recorded.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        ActivityController<PodcastPreferences> settings =
                Robolectric.buildActivity(PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup();
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) settings.get()
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
                .findPreference("DEFAULT_PLAY_MODE");
        // Before any change, the summary reads "Stream".
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals("Settings", ((Toolbar) settings.get().findViewById(R.id.toolbar)).getTitle().toString());

        // Setting the value updates the summary and also the stored preference that getPlayMode
        // reads back.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(list));

        // The home item finishes the settings screen.
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void repeatItemsSetTheModeAndGoToCurrentTrackNeedsOne() {
        Podcast25766 list = services.startList().get();
        // This item sets the mode on the service's playlist and also stores it as the string
        // "ALL_TRACKS" under REPEAT_MODE.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.get(AudioService.class).getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("cloud.torviria.mahmudshahatanwer.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // Nothing has been played yet, so the item shows a toast instead of moving.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // the repeat button steps on from the mode set: off, one track, all tracks
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            // Starting from ALL_TRACKS, clicks go to OFF, then ONE_TRACK, then wrap back to
            // ALL_TRACKS.
            assertTrue(list.findViewById(R.id.indicator_repeat).performClick());
            assertEquals(next, services.get(AudioService.class).getPlaylist().repeatMode);
        }
    }

    @Test
    public void recreatedScreensKeepWhatTheySaved() {
        ActivityController<Podcast25766> list = services.startList();
        AudioItem item = services.get(AudioService.class).getPlaylist().getItem(0);
        // The message embeds the first item's title, "First".
        Intent error = new Intent("cloud.torviria.mahmudshahatanwer.broadcast.ERROR")
                .putExtra("cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE", "Unable to play " + item.title);
        LocalBroadcastManager.getInstance(services.app).sendBroadcast(error);
        // Local broadcasts are delivered through the main looper, so it must idle before the
        // screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, run delivers any starts made by the new instance; the message must still
        // show in track_title.
        list.recreate();
        services.run();
        assertEquals("Unable to play First", ServiceRunner.text(list.get(), R.id.track_title));

        ActivityController<Podcast25766_Episode> episode = services.openEpisode(list.get(), 0);
        // The episode screen was opened on index 0; this broadcast moves it to index 1.
        LocalBroadcastManager.getInstance(services.app).sendBroadcast(
                new Intent("cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED")
                        .putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", 1));
        shadowOf(Looper.getMainLooper()).idle();
        episode.recreate();
        services.run();
        // After recreate, the screen shows the second track it was told about, not the first it
        // was opened with.
        assertEquals(Arrays.asList("Second", "2 of 2"),
                Arrays.asList(ServiceRunner.text(episode.get(), R.id.title_text), ServiceRunner.text(episode.get(), R.id.track_text)));
    }
}

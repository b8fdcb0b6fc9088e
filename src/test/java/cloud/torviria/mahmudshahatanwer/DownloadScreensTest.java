/*
 * Runs the list and episode screens with DEFAULT_PLAY_MODE set to DOWNLOAD, against a local
 * HttpServer, so a tap on play fetches the episode into AudioCacheService's directory. The server
 * answers every path with BODY. "/missing.mp3" gets a 404, "/page.mp3" is labelled text/html, and
 * paths starting with "/slow" stop at half until release gets a permit. requested collects each
 * path asked for, so a test can prove a request was never made. setUp saves a five-row playlist,
 * and the tests pick rows by its order.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cloud.torviria.mahmudshahatanwer.CacheItem.Status;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads on the list and episode screens, driven as a user would, in play mode
 * DOWNLOAD, against a server on 127.0.0.1. "/slow*.mp3" sends half its body, then a trickle until
 * released.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    /**
     * Only its length matters: the server sends it, and one test compares the downloaded file to
     * it byte for byte.
     */
    private static final byte[] BODY = new byte[100_000];
    private final ServiceRunner services = new ServiceRunner();
    /**
     * A concurrent set, because the handler adds to it from the server's pool threads while the
     * test thread reads it.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    /**
     * Starts with no permits; each release() lets one waiting "/slow" response finish, since the
     * trickle loop's tryAcquire consumes the permit.
     */
    private final Semaphore release = new Semaphore(0);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port; url() reads the chosen one back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            try {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                // Slow paths send 50,000 of the 100,000 bytes first, so a download shows partial
                // progress; other paths send everything here.
                int sent = path.startsWith("/slow") ? BODY.length / 2 : BODY.length;
                out.write(BODY, 0, sent);
                out.flush();
                // Each pass waits up to 50 ms for a permit, then sends 100 more bytes. The loop
                // stops early on a permit, or at 99,000 bytes: from 50,000 that is 490 passes,
                // about 24.5 s without a release. The rest then goes in one final write.
                while (sent < BODY.length - 1000 && !release.tryAcquire(50, TimeUnit.MILLISECONDS)) {
                    out.write(BODY, sent, 100); // a trickle, so progress keeps being reported
                    out.flush();
                    sent += 100;
                }
                out.write(BODY, sent, BODY.length - sent);
            } catch (IOException | InterruptedException e) { // a cancelled download
            } finally {
                exchange.close();
            }
        });
        // A pooled executor serves requests concurrently, so one slow response held open does not
        // block another path's download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with storage
        services.bindable(AudioCacheService.class, AudioCacheService.ACTION_START); // AudioService binds it
        services.bindable(AudioService.class, AudioService.ACTION_START);
        // commit() writes synchronously, so the DOWNLOAD mode is stored before any screen or
        // service reads it.
        PreferenceManager.getDefaultSharedPreferences(services.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Rows in order: 0 and 1 are slow, 2 is a normal file, 3 answers 404, and 4 answers HTML;
        // the tests index rows by these positions.
        savePlaylist("/slow.mp3", "/slow2.mp3", "/ep.mp3", "/missing.mp3", "/page.mp3");
    }

    @After
    public void tearDown() {
        services.get(FileDownloader.class).onDestroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void savePlaylist(String... paths) throws IOException {
        // Each path doubles as both title columns in setArrays, and every item is of type "URL".
        String[] urls = Arrays.stream(paths).map(this::url).toArray(String[]::new);
        String[] types = Arrays.stream(paths).map(p -> "URL").toArray(String[]::new);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Podcast25766_Episode.class.getName(), "Podcast25766/podcast_playlist_0");
        expander.setArrays(urls, paths, paths, types);
        // The playlist is saved under the file name that the autoplay test in PlaybackScreensTest
        // deletes to leave a process without a saved playlist.
        new Playlist.PlaylistLoader(expander.build()).save(services.app, "Podcast25766_playlist.json");
    }

    private static String status(Podcast25766_Episode episode) {
        // The status label's current text; runUntil conditions poll it until the download reaches
        // the wanted state.
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private void play(Podcast25766_Episode episode) {
        episode.findViewById(R.id.play).performClick();
        // Lets ServiceRunner handle the work the click set going before the caller checks.
        services.run();
    }

    /** Long-presses anchor and picks the context menu's item (group, id). */
    private void choose(View anchor, int group, int id) {
        // performLongClick returns true only if the long press was handled, so a view with no
        // context menu fails here.
        assertTrue(anchor.performLongClick());
        // The context menu appears as the latest AlertDialog, and its list adapter holds the
        // MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.getGroupId() == group && item.getItemId() == id) {
                items.performItemClick(null, i, i);
                services.run();
                return;
            }
        }
        // No menu item matched both group and id.
        throw new AssertionError("no context item " + id);
    }

    @Test
    public void playInDownloadModeShowsTheProgressEndsDownloadedThenPlaysTheFile() throws IOException {
        Podcast25766_Episode episode = services.openEpisode(services.startList().get(), 0).get();
        play(episode);
        // The pattern needs "Downloading", two tokens, "of", then two more tokens, so it matches
        // only once the status shows a progress figure. Row 0 is "/slow.mp3", which holds at half.
        services.runUntil(() -> status(episode).matches("Downloading \\S+ \\S+ of \\S+ \\S+"));
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The slow body sits at 50,000 bytes plus trickles, short of 100,000, so both the bar and
        // the notification sit strictly between 0 and their maximum.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        Notification notification = shadowOf(services.app.getSystemService(NotificationManager.class))
                .getNotification(AudioCacheService.NOTIFICATION_ID);
        int done = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(done > 0 && done < notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // One permit lets the slow response send its remainder and complete.
        release.release();
        services.runUntil(() -> status(episode).equals("Downloaded"));
        assertEquals(View.GONE, bar.getVisibility());
        String path = services.get(AudioCacheService.class).getFilePath(url("/slow.mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));

        // Registers the downloaded file with the shadow player so the second play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        play(episode);
        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.isPlaying() && audio.isPlayingCached());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void cancelFromTheMenuOrTheContextMenuEndsCancelledWithoutAPartialFile() {
        Podcast25766 list = services.startList().get();
        File dir = new File(services.get(AudioCacheService.class).getCacheDirectory());
        // Rows 0 and 1 are both slow and never released, so each download is still running when it
        // is cancelled: row 0 from the options menu, row 1 from the play button's context menu
        // (group 0, id 13).
        for (int row = 0; row < 2; row++) {
            Podcast25766_Episode episode = services.openEpisode(list, row).get();
            play(episode);
            services.runUntil(() -> status(episode).startsWith("Downloading"));
            if (row == 0) {
                episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
                services.run();
            } else {
                choose(episode.findViewById(R.id.play), 0, 13);
            }
            services.runUntil(() -> status(episode).equals("Cancelled"));
            // An empty cache directory shows that no partial file was left behind after either
            // cancel.
            assertArrayEquals(new String[0], dir.list());
        }
    }

    @Test
    public void deleteFromTheEpisodeMenusAndTheListRemovesTheFile() {
        Podcast25766 list = services.startList().get();
        Podcast25766_Episode episode = services.openEpisode(list, 2).get();
        AudioCacheService cache = services.get(AudioCacheService.class);
        File file = new File(cache.getFilePath(url("/ep.mp3")));
        // Three rounds, each downloading "/ep.mp3" again and then deleting it in a different way:
        // the options menu, the play button's context menu (group 0, id 19), and the list row's
        // context menu (group 19, id 2).
        for (int way = 0; way < 3; way++) {
            play(episode);
            services.runUntil(() -> status(episode).equals("Downloaded") && file.exists());
            if (way == 0) {
                episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
            } else if (way == 1) {
                choose(episode.findViewById(R.id.play), 0, 19);
            } else {
                assertEquals("Downloaded", ServiceRunner.rowStatus(list, 2));
                choose(ServiceRunner.row(list, 2), 19, 2);
            }
            services.runUntil(() -> status(episode).equals("Deleted"));

            assertFalse(file.exists());
            assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
            // 4500 ms passes the time the "Deleted" label stays up, after which the episode should
            // be back in READY.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            assertEquals("", status(episode)); // READY shows no label
        }
        assertEquals("", ServiceRunner.rowStatus(list, 2));
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInErrorAndOfflineNoDownloadStarts() {
        Podcast25766 list = services.startList().get();
        String[] errors = {"Error: HTTP error 404 Not Found", "Error: Unacceptable content type: text/html"};
        // Rows 3 and 4 map to "/missing.mp3" and "/page.mp3"; errors is indexed by row minus 3.
        for (int row = 3; row < 5; row++) {
            Podcast25766_Episode episode = services.openEpisode(list, row).get();
            play(episode);
            services.runUntil(() -> status(episode).startsWith("Error"));
            assertEquals(errors[row - 3], status(episode));
        }

        // A null active network makes the device appear offline to ConnectivityManager callers.
        shadowOf(services.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Podcast25766_Episode offline = services.openEpisode(list, 2).get();
        play(offline);
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        // Row 2's path never reached the server, so no request was attempted while offline.
        assertFalse(requested.contains("/ep.mp3"));
        assertTrue(shadowOf(services.get(AudioCacheService.class)).isForegroundStopped()); // no "Downloading"
    }

    @Test
    public void theListsSyncCorrectsEntriesWhoseFileIsGoneAndKeepsTheOthers() throws Exception {
        // Overwrites setUp's playlist with four rows, so rows 0 to 3 are kept, gone, lost and
        // found.
        savePlaylist("/kept.mp3", "/gone.mp3", "/lost.mp3", "/found.mp3");
        String kept = url("/kept.mp3"), gone = url("/gone.mp3"), lost = url("/lost.mp3"), found = url("/found.mp3");
        // Built outside the service and saved below, so the service starts with this state as if
        // an earlier run had left it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setDownloaded(kept, map.getFilePath(kept)); // pinned, file there
        map.setDownloaded(gone, map.getFilePath(gone)); // pinned, file gone
        map.setStatus(lost, Status.DOWNLOADED); // not pinned, file gone
        map.setStatus(found, Status.DOWNLOADED); // not pinned, file there
        // The cache directory must exist before the two files can be written into it.
        new File(map.getCacheDirectory()).mkdirs();
        Files.write(new File(map.getFilePath(kept)).toPath(), BODY);
        Files.write(new File(map.getFilePath(found)).toPath(), BODY);
        AudioCacheSaver.write(map, services.app.getFileStreamPath("audio_cache.dat")); // an earlier run's

        Podcast25766 list = services.startList().get();
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Waits for the cache service's sync to finish: found becomes cached, gone stops being
        // cached, and lost drops to NONE.
        services.runUntil(() -> cache.isCached(found) && !cache.isCached(gone) && cache.getStatus(lost) == Status.NONE);

        assertTrue(cache.isCached(kept));
        // Rows 0, 2 and 3 are kept, lost and found: the two entries whose files exist still show
        // "Downloaded", and the corrected lost entry shows no label.
        assertEquals(List.of("Downloaded", "", "Downloaded"),
                List.of(ServiceRunner.rowStatus(list, 0), ServiceRunner.rowStatus(list, 2), ServiceRunner.rowStatus(list, 3)));
    }
}

/*
 * Drives the playlist screen's "Get track info" context action against a local HTTP server that
 * answers /7.html with a comma-separated SHOUTcast-style status line. Each test starts the screen
 * with a one-track playlist of a given type, selects the action, checks that the progress dialog
 * shows, then polls the main looper until the info dialog appears or some other outcome holds. Two
 * latches let the server's handler thread hold its answer and report when it has sent one, which
 * the cancellation test uses to finish the task only after it has been cancelled. Dialogs are
 * looked up by id through Robolectric's activity shadow.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The track-info context item of the playlist screen, against a SHOUTcast-like server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The context-menu group id the screen reads as "Get track info"; the item id picks the track.
     */
    private static final int GET_TRACK_INFO_GROUP = 6;
    // Podcast25766's dialog ids. Robolectric's removeDialog only forgets a dialog (the framework's
    // also dismisses it): a removed dialog is one the activity no longer holds.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The dialog texts are compared against lines joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Set by a test before the request is made; volatile because the server's handler thread reads
     * it.
     */
    private volatile boolean holdAnswer;
    /**
     * Holds a request for up to 10 s while holdAnswer is true; otherwise await(0) returns at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * Counted down once the handler has written its body, so a test can wait for the server's
     * reply.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    @Before
    public void startServicesAndServer() throws Exception {
        new ServiceRunner()
                .bindable(AudioCacheService.class,
                        "cloud.torviria.mahmudshahatanwer.AudioCache.action.START")
                .bindable(AudioService.class, "cloud.torviria.mahmudshahatanwer.audio.action.START");
        // Port 0 lets the system choose a free port, which serverUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await(holdAnswer ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Mapping as asserted below: 12 and 30 give the current-listeners line, 1 the online
            // status, 40 the peak, 500 the maximum, 128 the bitrate, and everything after the
            // sixth comma, comma included, the title.
            byte[] body = "<html><body>12,1,40,500,30,128,Band - Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.countDown();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting on the latch before the server stops.
        answer.countDown();
        server.stop(0);
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // The item points at /stream, yet only /7.html is served, so the status must come from
        // that page on the same host and port.
        Podcast25766 activity = startWith(serverUrl("/stream"), AudioItem.Type.LIVE_STREAM);
        askTrackInfo(activity);

        Dialog info = awaitTrackInfo(activity);
        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
        // The track's own title, a blank line, then the song title from the status page.
        assertEquals("Track" + NL + NL + "Band - Song, Live", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online)
                + NL + activity.getString(R.string.metadata_current_listeners, 12, 30)
                + NL + activity.getString(R.string.metadata_peak_listeners, 40)
                + NL + activity.getString(R.string.metadata_max_listeners, 500)
                + NL + activity.getString(R.string.metadata_bitrate, 128),
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void unreachableStreamShowsTitleAlone() throws Exception {
        String url = serverUrl("/stream");
        // The URL is taken first, since the port is only known while the server runs; after
        // stopping, the connection fails.
        server.stop(0);
        Podcast25766 activity = startWith(url, AudioItem.Type.LIVE_STREAM);
        askTrackInfo(activity);

        Dialog info = awaitTrackInfo(activity);
        assertEquals("Track", text(info, R.id.title_text));
        // With no status, the SHOUTcast line is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteFileShowsItsTitleTag() throws Exception {
        String url = serverUrl("/episode.mp3");
        // The title tag comes from the shadowed metadata retriever for this exact URL, not from
        // the server.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Tagged Title");
        Podcast25766 activity = startWith(url, AudioItem.Type.URL);
        askTrackInfo(activity);

        assertEquals("Track" + NL + NL + "Tagged Title",
                text(awaitTrackInfo(activity), R.id.title_text));
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws Exception {
        // Makes the server hold its reply, so the task is still running when the progress dialog
        // is cancelled.
        holdAnswer = true;
        Podcast25766 activity = startWith(serverUrl("/stream"), AudioItem.Type.LIVE_STREAM);
        Dialog progress = askTrackInfo(activity);
        // Kept before cancelling so its state can be checked after the activity lets it go.
        TrackInfoTask<?> task = activity.trackInfoTask;

        progress.cancel();
        idleMain();
        assertTrue(task.isCancelled());
        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));

        answer.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // About 500 ms of idling gives a late result from the cancelled task time to post to the
        // main thread, where it must not open the info dialog.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idleMain();
        }
        assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO));
    }

    @Test
    public void assetThatCannotBeOpenedClosesProgress() {
        // No asset by this name exists, so the task cannot open it; the check is that no dialog is
        // left.
        Podcast25766 activity = startWith("no-such-episode.mp3", AudioItem.Type.ASSET);
        askTrackInfo(activity);
        idleMain();

        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
        assertNull(shadowOf(activity).getDialogById(DIALOG_TRACK_INFO));
    }

    private String serverUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the screen and hands it a one-track playlist the way the playlist manager does. */
    private static Podcast25766 startWith(String url, AudioItem.Type type) {
        // setup() takes the activity through create, start and resume, so its broadcast receiver
        // is registered before the broadcast below.
        Podcast25766 activity = Robolectric.buildActivity(Podcast25766.class).setup().get();
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = url;
        item.title = "Track";
        item.type = type;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Podcast25766_Episode.class.getName(), "Podcast25766/podcast_playlist_0");
        expander.items = Collections.singletonList(item.build());
        Podcast25766_PlaylistManager.setCachedPlaylist(expander.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Delivers the broadcast and the screen's reaction to it, so the track is listed before
        // the context item is chosen.
        idleMain();
        return activity;
    }

    /** Picks "Get track info" from track 0's context menu; the progress dialog shows. */
    private static Dialog askTrackInfo(Podcast25766 activity) {
        // Item id 0 is the track's position, so this targets the only track.
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(GET_TRACK_INFO_GROUP);
        activity.onContextItemSelected(menuItem);
        Dialog progress = shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    private static Dialog awaitTrackInfo(Podcast25766 activity) throws InterruptedException {
        // The task runs off the main thread, so the looper is idled every 20 ms, for up to 10 s,
        // until the dialog shows.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idleMain();
            Dialog dialog = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("the track info dialog did not show");
        // Never reached, since fail throws, but the method must still return a value to compile.
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

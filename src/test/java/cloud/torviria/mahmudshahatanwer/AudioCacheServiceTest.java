/*
 * Runs AudioCacheService end to end against a local HttpServer on a free port. The server sends a
 * fixed 100,000-byte body typed audio/mpeg and records the Accept header for each path. A local
 * receiver collects every DOWNLOADED, DELETED, SAVED and progress broadcast, so each case can wait
 * for the last one about a URL and then inspect it. The ServiceRunner is pumped with run() or
 * runUntil(condition) until the expected state appears. Each case starts with a service created
 * and set to audio_cache.dat.
 */
package cloud.torviria.mahmudshahatanwer;

import static cloud.torviria.mahmudshahatanwer.AudioCacheService.EXTRA_FROM_URI;
import static cloud.torviria.mahmudshahatanwer.AudioCacheService.EXTRA_TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.mahmudshahatanwer.CacheItem.Status;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download cache as AudioCacheService runs it: its downloader, saver, loader and updater,
 * against an HTTP server on 127.0.0.1. "/slow.mp3" sends half its body, then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String AUDIO_CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Podcast25766_cache.dat";
    /**
     * The byte pattern (i * 31 cut to a byte) makes a truncated or reordered copy fail the array
     * comparison, which an all-zero body would not.
     */
    private static final byte[] BODY = new byte[100_000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    /**
     * Stays closed until a case or stop() counts it down, which holds /slow.mp3 halfway through
     * its body. The handler waits at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because a server pool thread sets it while the runner's condition polls it.
     */
    private volatile boolean firstHalfSent;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing header into the text "null", because
            // ConcurrentHashMap rejects null values.
            acceptHeaders.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced even for /slow.mp3, so the client sees a fixed-size
                // download that stays half received while the latch holds.
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                if (path.equals("/slow.mp3")) {
                    out.write(BODY, 0, BODY.length / 2);
                    out.flush();
                    firstHalfSent = true;
                    release.await(10, TimeUnit.SECONDS);
                    out.write(BODY, BODY.length / 2, BODY.length / 2);
                } else {
                    out.write(BODY);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            } finally {
                exchange.close();
            }
        });
        // A cached pool lets the held slow response wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_SAVED);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        // With DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Every case begins on the activities' cache name. run() lets any work that selectCache
        // started finish first.
        service.selectCache(AUDIO_CACHE);
        runner.run();
    }

    @After
    public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Counted down before the downloader is destroyed, so a held /slow.mp3 handler can finish
        // instead of waiting out its 10 seconds.
        release.countDown();
        runner.get(FileDownloader.class).onDestroy();
        server.stop(0);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAutoplaysAndDeleteRemovesIt() throws IOException {
        String url = url("/ep1.mp3");
        // The action test.PLAY is what the autoplay check later looks for among started
        // activities.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownload(url, false, true, play));
        // QUEUED is read straight after the call, before any runner step, so the status is set
        // when the download is accepted.
        assertEquals(Status.QUEUED, service.getStatus(url));
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED, url) != null);

        assertEquals(Status.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // A single file in the cache directory shows that no partial or temporary file is left
        // beside the download.
        assertArrayEquals(new String[] {file.getName()}, new File(service.getCacheDirectory()).list());
        // the list's sync looks the file up by the entry's file name
        assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(url).fileName));
        assertEquals("audio/*", acceptHeaders.get("/ep1.mp3"));
        Intent progress = last(FileDownloader.BROADCAST_PROGRESS, url);
        // The last progress broadcast reports 100,000 of 100,000 bytes, the length the server
        // announced.
        assertEquals(BODY.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());

        acceptHeaders.clear();
        broadcasts.clear();
        assertTrue(service.startDownload(url, true, false, null)); // forced: fetched again over the file
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED, url) != null);
        assertEquals("audio/*", acceptHeaders.get("/ep1.mp3"));

        assertTrue(service.deleteCache(url));
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_DELETED, url) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After the delete the entry is still known, now as READY, rather than being dropped.
        assertEquals(Status.READY, service.getStatus(url));
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED, url).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void cacheSurvivesRestartMergesTheOldFileAndRecordsADownloadForAnotherFile() throws Exception {
        String url = url("/ep1.mp3");
        String oldOnly = url("/old.mp3");
        // An old cache file holding old.mp3 at progress 5000 and ep1 at progress 1; ep1's value
        // has to lose to the later 42000.
        AudioCacheMap oldMap = new AudioCacheMap(10, null);
        oldMap.setProgress(oldOnly, 5000);
        oldMap.setProgress(url, 1);
        AudioCacheSaver.write(oldMap, app.getFileStreamPath(OLD_CACHE));
        Thread.sleep(5); // the active map's entries are newer, so they win the merge

        service.setProgress(url, 42000);
        service.download(url, false);
        // Waits for a save so that the downloaded ep1 is on disk before the simulated restart.
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_SAVED, null) != null);

        // a new process: the service is created again with no map in memory
        controller.destroy();
        // Clearing the registration drops the in-memory map, so the new service has to read
        // audio_cache.dat back from disk.
        AudioCacheService.registerCache(AUDIO_CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache(AUDIO_CACHE);
        runner.runUntil(() -> service.isCached(url));
        assertEquals(Status.DOWNLOADED, service.getStatus(url));
        assertEquals(42000, service.getProgress(url));
        assertTrue(new File(service.getFilePath(url)).exists());

        service.preloadCache(OLD_CACHE);
        // The merge adds old.mp3 at 5000 and deletes the old file. ep1 keeps 42000 and stays
        // cached, because its active entry is newer.
        runner.runUntil(() -> service.getProgress(oldOnly) == 5000 && !app.getFileStreamPath(OLD_CACHE).exists());
        assertEquals(42000, service.getProgress(url));
        assertTrue(service.isCached(url));

        // the user moves to another cache file while a download runs
        String slow = url("/slow.mp3");
        service.download(slow, false);
        runner.runUntil(() -> firstHalfSent);
        // The cache file is switched while /slow.mp3 is held halfway. The finished download is
        // expected to land in the map where it started, not in other.dat.
        service.selectCache("other.dat");
        runner.run();
        release.countDown();
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_DOWNLOADED, slow) != null);
        assertFalse(service.hasCacheEntry(slow));

        AudioCacheService.registerCache(AUDIO_CACHE, null);
        // Selecting the first name again after clearing its registration reloads it from disk.
        // That file must hold both the slow download and the merged old.mp3 entry.
        service.selectCache(AUDIO_CACHE);
        runner.runUntil(() -> service.isCached(slow));
        assertEquals(Status.DOWNLOADED, service.getStatus(slow));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(slow)).toPath()));
        assertEquals(5000, service.getProgress(oldOnly));
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderWayIsWrittenByTheNextSave() throws Exception {
        String during = url("/during.mp3");
        // registered before the service's own receiver: it changes the map after the saver wrote it
        // and before the service hears that the save ended
        controller.destroy();
        IntentFilter saved = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                try {
                    Thread.sleep(5); // stamped later than the save's start
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                service.setStatus(during, Status.PAUSED);
            }
        }, saved);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache(AUDIO_CACHE);
        runner.run();

        service.setStatus(url("/before.mp3"), Status.PAUSED);
        // The first save writes before.mp3. during.mp3 arrives only after that write, so only the
        // second save can put it on disk.
        AudioCacheService.requestSave(app, service);
        runner.run();
        assertTrue(service.hasCacheEntry(during));
        AudioCacheService.requestSave(app, service);
        runner.run();
        // The raw file is searched for the name, so this check does not depend on the loader.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(AUDIO_CACHE).toPath())).contains("during.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillUpdatesTheEntry() throws IOException {
        String url = url("/ep1.mp3");
        service.setPinned(url, true); // a downloaded file
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        // The file is written by hand, giving the delete something to remove without a download.
        Files.write(file.toPath(), BODY);

        assertTrue(service.deleteCache(url));
        // The service is destroyed before the runner runs, so the delete finishes with no service
        // alive. findCache then shows the registered map was updated anyway.
        controller.destroy();
        runner.runUntil(() -> last(AudioCacheService.BROADCAST_DELETED, url) != null);
        assertFalse(file.exists());
        assertFalse(AudioCacheService.findCache(AUDIO_CACHE).isCached(url));
        // Recreated because stop() destroys the controller again.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @Test
    public void capacityEvictsTheOldestUnpinnedEntryAndDeletesItsFile() throws IOException {
        String oldest = url("/oldest.mp3");
        String pinned = url("/pinned.mp3");
        service.setPinned(pinned, true);
        service.setStatus(oldest, Status.DOWNLOADED);
        File file = new File(service.getFilePath(oldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);

        int capacity = AudioCacheService.getDefaultCapacity();
        // With capacity N, pinned and oldest already use two slots and the loop adds N - 2 more,
        // filling the map. For example, at 100 that makes 2 + 98 entries.
        for (int i = 0; i < capacity - 2; i++) {
            service.setProgress(url("/" + i + ".mp3"), 0);
        }
        assertTrue(service.hasCacheEntry(oldest));
        // The next entry pushes out the oldest entry that is not pinned. pinned is older but
        // exempt, so oldest goes, and its file goes with it.
        service.setProgress(url("/one-too-many.mp3"), 0);
        runner.run();

        assertFalse(service.hasCacheEntry(oldest));
        assertFalse(file.exists());
        assertTrue(service.isCached(pinned));
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_DELETED, oldest).getStringExtra(EXTRA_TO_PATH));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The last broadcast of action about uri (any, for a null uri). */
    private Intent last(String action, String uri) {
        // Searches from the end, so repeated broadcasts about one URL yield the latest, such as
        // the final progress report.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            if (action.equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(EXTRA_FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }
}

/*
 * Requests arrive in onStartCommand on the main thread, which records each URL in active and
 * queues its download on a single worker thread, so downloads run one after another in arrival
 * order. A cancel only adds the URL to cancelled; the worker checks that set before it starts a
 * request and after every read. When a download ends, the worker broadcasts the result and posts
 * back to the main thread, which forgets the URL in both sets and stops the service once nothing
 * is left in active.
 */
package cloud.torviria.mahmudshahatanwer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S), one request at a time on a worker thread, into TO_PATH's temp
 * file and renames it to TO_PATH when complete. Sends the ACCEPT_HEADER, refuses the
 * UNACCEPTABLE_MIME_TYPES and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by
 * local broadcast, each echoing the request's extras. The CANCEL action stops the download of
 * FROM_URI and leaves no file behind.
 */
public class FileDownloader extends Service {

    /**
     * A cancel intent carries the same FROM_URI extra as the download it targets.
     */
    static final String ACTION_CANCEL = "cloud.torviria.mahmudshahatanwer.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.ERROR";

    /**
     * Progress is broadcast at most once every 500 ms, plus once at the end.
     */
    private static final long PROGRESS_INTERVAL_NS = 500_000_000L;

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    /** URLs queued or downloading; used on the main thread only. */
    private final Set<String> active = new HashSet<>();
    /** URLs whose download was cancelled; read by the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * stopSelf(int) stops only when it is given the latest start id; both onStartCommand and
     * stopIfIdle run on the main thread, so this is always the latest.
     */
    private int lastStartId;

    /**
     * An error whose message is shown as it is.
     */
    private static final class DownloadError extends IOException {
        DownloadError(String message) {
            super(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A cancel for a URL that is neither queued nor downloading is answered with CANCELLED at
        // once, so the sender always hears back.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (active.contains(uri)) {
                cancelled.add(uri);
            } else {
                broadcastManager.sendBroadcast(echo(BROADCAST_CANCELLED, intent));
                stopIfIdle();
            }
        } else if (uri != null && active.add(uri)) {
            executor.execute(() -> download(intent));
        }
        // The service is not recreated after the system kills it, so queued requests are lost
        // then.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs tasks already queued, so marking every active URL cancelled makes
        // each of them end with CANCELLED without fetching, and stops a running fetch at its next
        // read.
        cancelled.addAll(active);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker: downloads one request and broadcasts how it ended.
     */
    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File temp = new File(AudioCacheMap.tempPathOf(toPath));
        Intent result;
        try {
            boolean complete = false;
            // A request cancelled while it waited in the queue skips DOWNLOADING and reports only
            // CANCELLED.
            if (!cancelled.contains(uri)) {
                broadcastManager.sendBroadcast(echo(BROADCAST_DOWNLOADING, request));
                complete = fetch(request, uri, temp, new File(toPath));
            }
            result = echo(complete ? BROADCAST_DOWNLOADED : BROADCAST_CANCELLED, request);
        } catch (DownloadError e) {
            // This catch must come before the IOException one, since DownloadError is a subclass;
            // its message is sent unchanged, while other I/O failures are wrapped in the
            // download_error_io text.
            result = echo(BROADCAST_ERROR, request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        } catch (IOException e) {
            result = echo(BROADCAST_ERROR, request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.download_error_io, e.toString()));
        } finally {
            // This removes the partial file after a cancel or an error; after a successful rename
            // the temp file no longer exists.
            temp.delete();
        }
        broadcastManager.sendBroadcast(result);
        // Both sets are cleared on the main thread because active is touched only there; clearing
        // cancelled lets a later request for the same URL run.
        mainHandler.post(() -> {
            active.remove(uri);
            cancelled.remove(uri);
            stopIfIdle();
        });
    }

    /**
     * Writes the response to temp and renames it to target. False when cancelled on the way. An
     * existing target is kept unless the request says OVERWRITE.
     */
    private boolean fetch(Intent request, String uri, File temp, File target) throws IOException {
        // An existing target without OVERWRITE counts as complete, so DOWNLOADED is sent without
        // any network access.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            return true;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 304, ends as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DownloadError(getString(R.string.download_error_http, code, connection.getResponseMessage()));
            }
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; with no Content-Type
            // header the type is "".
            String mimeType = (contentType != null) ?
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                throw new DownloadError(getString(R.string.download_error_mime_type, mimeType));
            }

            // This is -1 when the server sends no length, and the progress broadcasts then carry
            // -1 as the total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at now makes the first chunk produce a progress broadcast at once.
            long nextReport = System.nanoTime();
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // On cancel, the partial temp file is left for download's finally block to
                    // delete.
                    if (cancelled.contains(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Comparing by subtraction stays correct even if nanoTime wraps around.
                    if (System.nanoTime() - nextReport >= 0) {
                        nextReport = System.nanoTime() + PROGRESS_INTERVAL_NS;
                        broadcastManager.sendBroadcast(progress(request, done, total));
                    }
                }
            }
            // Receivers always get a last report with the final byte count.
            broadcastManager.sendBroadcast(progress(request, done, total));
            // The old target is removed first so the rename does not rely on the platform
            // replacing an existing file.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void stopIfIdle() {
        if (active.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private Intent progress(Intent request, long done, long total) {
        return echo(BROADCAST_PROGRESS, request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
    }

    private static Intent echo(String action, Intent request) {
        // Every extra of the request is copied, so a receiver can tell which request a broadcast
        // belongs to.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}

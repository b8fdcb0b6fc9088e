/*
 * Runs an Android service that keeps an in-memory map of audio download entries keyed by URI and
 * starts downloads through the FileDownloader service. It turns the local broadcasts of the
 * downloader, saver, loader and updater services into status changes and its own BROADCAST_*
 * intents. Named maps are held in a static registry keyed by cache file name: selectCache switches
 * the current map and saves the old one first, while preloadCache has the loader read another
 * file, merges it with the current map and deletes that file. activeDownloads counts downloads
 * started while in the foreground; when it falls to zero, pending changes are saved and the
 * foreground notification is removed. lastChangeTime is compared against lastSaveTime to decide
 * whether a save is needed, and only one save and one load per file name run at a time.
 */
package cloud.torviria.mahmudshahatanwer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Start-command actions dispatched in onStartCommand; ACTION_START and ACTION_SET_ITEM are
     * accepted there but do nothing beyond creating the service.
     */
    static final String ACTION_START = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.DOWNLOAD";
    static final String ACTION_SET_ITEM = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.SET_ITEM";
    static final String ACTION_DELETE = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.DELETE";
    static final String ACTION_LOAD_CACHE = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.action.SAVE_CACHE";

    /**
     * Broadcast actions sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach
     * only receivers registered in this process whose filter includes that category.
     */
    static final String BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.ALREADY_IN_CACHE";

    static final String BROADCAST_STATUS_CHANGE = "cloud.torviria.mahmudshahatanwer" +
            ".AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DOWNLOADED = "cloud.torviria.mahmudshahatanwer" +
            ".AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "cloud.torviria.mahmudshahatanwer" +
            ".AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_CANCELLED = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.ERROR";
    static final String BROADCAST_DELETED = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.DELETED";
    static final String BROADCAST_LOADED = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED = "cloud.torviria.mahmudshahatanwer" + ".AudioCache.broadcast.SAVED";

    /**
     * Extra keys used both on the intents this service sends to FileDownloader and on the
     * broadcasts it reads back, so the two sides must use the same strings.
     */
    static final String EXTRA_FROM_URI = "cloud.torviria.mahmudshahatanwer.extra" + ".FROM_URI";
    static final String EXTRA_TO_PATH = "cloud.torviria.mahmudshahatanwer.extra" + ".TO_PATH";
    static final String EXTRA_OVERWRITE = "cloud.torviria.mahmudshahatanwer.extra" + ".OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "cloud.torviria.mahmudshahatanwer.extra" + ".ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.mahmudshahatanwer.extra" +
            ".UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "cloud.torviria.mahmudshahatanwer.extra" + ".PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "cloud.torviria.mahmudshahatanwer.extra" + ".TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.mahmudshahatanwer.extra" + ".ERROR_MESSAGE";
    static final String EXTRA_TIMESTAMP = "cloud.torviria.mahmudshahatanwer.extra" + ".TIMESTAMP";
    static final String EXTRA_STATUS = "cloud.torviria.mahmudshahatanwer.extra" + ".STATUS";
    static final String EXTRA_FILE = "cloud.torviria.mahmudshahatanwer.extra" + ".FILE";
    static final String EXTRA_FILENAME = "cloud.torviria.mahmudshahatanwer.extra" + ".FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED = "cloud.torviria.mahmudshahatanwer.extra" + ".ONLY_IF_CHANGED";
    static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.mahmudshahatanwer.extra" + ".MERGE_AND_DELETE";
    static final String EXTRA_AUTOPLAY = "cloud.torviria.mahmudshahatanwer.extra" + ".AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.mahmudshahatanwer.extra" + ".AUTOPLAY_INTENT";

    /**
     * Registry of cache maps by cache file name, shared by every instance of the service in the
     * process; it stays null until the first registerCache call and is then a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate; every broadcast helper and cacheStatusListener dereference it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the file that backs cache. Empty means no named file is selected, in which case
     * saveIfChanged and registerCache do nothing for it. Each download carries this name so its
     * broadcasts can be matched to the map that started it.
     */
    private String currentFilename = "";
    /**
     * Set from saveStartTime only when the saver reports SAVED for savingFilename;
     * hasPendingChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each load or merge that replaces the map contents.
     */
    private long lastChangeTime;
    /**
     * Stamped in startSaver just before the saver starts.
     */
    private long saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * File currently being saved; startSaver will not start a second save for the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * File currently being loaded by loadCache; a repeated load of the same name is skipped, and
     * loader CANCELLED, ERROR and FILE_NOT_FOUND replies count only when they match it.
     */
    private String loadingFilename;
    /**
     * Load to start once the running save ends; each saver outcome starts it and then clears it,
     * and loadCache clears it when it starts that same name.
     */
    private String queuedFilename = "";

    /**
     * The foreground notification and the progress updates share this ID, so each progress notify
     * replaces the foreground notification in place.
     */
    static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose downloads this service counts in activeDownloads; the set is null rather than
     * empty, and each removal path resets it to null after removing the last element.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per showForeground call and decremented when a counted download is
     * downloaded, cancelled or fails; it is clamped at 0, and reaching 0 triggers a save and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Optional extra listener, called after the status broadcast when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Passed to every AudioCacheMap this service creates or adopts, so a map-side deletion shows
     * up as BROADCAST_DELETED or as an error broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, result) -> {
        if (result) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created while the field initializers run, before onCreate; onCreate attaches
     * cacheStatusListener to it, because the listener needs localBroadcastManager.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, so any later saveIfChanged sees unsaved changes
     * before the status is broadcast.
     */
    private StatusListener cacheStatusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Broadcast receiver for FileDownloader status updates.
     * This receiver is registered during the onCreate() life cycle event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader broadcasts. Each one is applied to the current map only
         * when its filename extra matches currentFilename or the URI already has an entry in the
         * current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Example: a download starts while "a" is current and the user then switches to "b".
            // Its events are no longer for the current file, so they update "b" only if "b" also
            // has an entry for that URI.
            String fileName = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFilename));
            String fromUri;
            String toPath;

            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.hasCacheEntry(fromUri))) {
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Tracking on DOWNLOADING also covers downloads this instance did not start,
                    // so their later DOWNLOADED, CANCELLED or ERROR passes isPendingDownload and
                    // decrements activeDownloads.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasCacheEntry(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pinning comes before the DOWNLOADED status, so the status broadcast
                        // fired by setStatus already sees the entry pinned.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // autoplay
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // The caller's PendingIntent runs once the file is in place; a
                            // cancelled PendingIntent is ignored, so one whose owner has gone does
                            // not break the rest of the handling.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // pending intent could have been canceled or reassigned.
                                }
                            }
                        }

                        // Computed before the URI is removed below, since isPendingDownload would
                        // return false afterwards.
                        boolean countedDownload = isCurrentFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started here give activeDownloads 2. The first
                        // DOWNLOADED takes it to 1 and the service stays in the foreground; the
                        // second takes it to 0, saves pending changes and removes the
                        // notification.
                        if (countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started under another cache file, so that file's record is
                    // updated by AudioCacheUpdater. This runs even when the current map also has
                    // the URI. Its SAVED, CANCELLED and ERROR replies go to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {

                        // record the download in the cache file it belongs to
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            // use the updater's set_downloaded action
                            Intent setDownloadedIntent = new Intent(
                                    "cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All incoming extras, autoplay ones included, are copied first;
                                // the three explicit puts below then override the filename, key
                                // and path.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }

                            setDownloadedIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUDIO_CACHE_FILENAME", fileName);
                            setDownloadedIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.hasCacheEntry(fromUri))) {

                    // Missing sizes default to 0. Both values are cast to int for the progress
                    // bar, and a total of 0 together with indeterminate false gives an empty bar.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath == null) {
                        toPath = "";
                    } else {
                        // Only the file name is shown: "/sdcard/cache/a.mp3" becomes "a.mp3".
                        // Backslash is tried only when there is no slash, and a path with neither
                        // separator is shown whole.
                        int lastDelimiter = toPath.lastIndexOf('/');
                        if (lastDelimiter < 0) {
                            lastDelimiter = toPath.lastIndexOf('\\');
                        }
                        if (lastDelimiter >= 0) {
                            toPath = toPath.substring(lastDelimiter + 1);
                        }
                    }

                    // The shared builder keeps its title, icon and ongoing flag from
                    // getNotificationBuilder; only the text and progress change on each update.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) (totalBytes), (int) (progressBytes), false)
                            .build();

                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.hasCacheEntry(fromUri))) {
                    // The status is set for any matching URI, but the counter and the pending set
                    // change only for downloads this service counts.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.hasCacheEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // With a message the error names the URI through broadcastErrorFor; without
                    // one the generic broadcastError carries an empty EXTRA_FILE and no URI.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheSaver status updates.
     * This receiver is registered during the onCreate() life cycle event.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saver replies are matched against savingFilename only, so replies for an earlier
            // save that a later startSaver replaced are ignored.
            String action = intent.getAction();

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    // hasPendingChanges compares against this stamp, taken when the save started.
                    // Changes stamped after that moment, during the save included, count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFilename = "";

                    // A load waiting for this save starts now; a queued name already being loaded
                    // is skipped by loadCache.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    // lastSaveTime is left unchanged here and on ERROR, so the changes stay
                    // pending and the next saveIfChanged tries again.
                    broadcastCancelled(savingFilename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheLoader status updates.
     * This receiver is registered during the onCreate() life cycle event.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two modes. A merge-and-delete load from preloadCache folds that file into
            // the current map; a plain load is applied only when it is for currentFilename. LOADED
            // for any other name without the merge flag is ignored.
            String action = intent.getAction();

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {

                    // if merge&delete flag then merge the corresponding cache with the current
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;

                        // Merging the current file into itself is skipped, and so is a name with
                        // no registered map; neither case broadcasts.
                        if (!fileName.equals(currentFilename)) {
                            AudioCacheMap mergeCache = findCache(fileName);
                            if (mergeCache != null) {
                                // The loaded map is given this service's listeners before it
                                // becomes current, so its status changes and deletions are
                                // broadcast like those of any other map.
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = cacheStatusListener;
                                // mergeFrom runs on the loaded map with the current map as its
                                // argument. The loaded map then replaces cache and is registered
                                // under currentFilename, which does nothing when that name is
                                // empty.
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.mergeFrom(cache);
                                }
                                cache = mergeCache;
                                registerCache(currentFilename, cache);

                                // delete the cache file
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The callback ignores the result; the merged entries now live
                                    // in memory under currentFilename.
                                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                        // nothing to do
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marked even though the file existed: this flag is what stops
                                // preloadCache from requesting the same file again.
                                markNotFound(AudioCacheService.this, fileName);

                                // clear it from the registered maps
                                if (cacheMaps != null) {
                                    // Removing the registry entry keeps findCache from returning
                                    // the merged map under its old name.
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        // broadcast
                        if (merged) {
                            // The merged contents count as unsaved, so the next saveIfChanged
                            // writes them under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFilename)) {
                        // only broadcast if it's the current one & if not merge & delete
                        switchCache(fileName, true);

                        // switchCache adopts the map registered for this name and merges the
                        // outgoing map into it. If none is registered it starts an empty one, and
                        // its loadCache call is skipped while loadingFilename still equals this
                        // name.
                        if (fileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // broadcast
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared only after switchCache, so the loadCache inside switchCache sees
                        // this load as still running and does not start it again.
                        loadingFilename = "";
                    }
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(loadingFilename);
                    loadingFilename = "";
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // if merge&delete flag, mark as not to bother ever again
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // if not merge&delete flag
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                        fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheUpdater status updates.
     * This receiver is registered during the onCreate() life cycle event.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater replies to the SET_DOWNLOADED requests sent for downloads
            // that belong to another cache file.
            String action = intent.getAction();

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.PATH");

                    // autoplay
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // pending intent could have been canceled or reassigned.
                            }
                        }
                    }

                    // Read before removal. When FileDownloaderReceiver has already removed the URI
                    // because the current map also had it, this is false and the counter is not
                    // decremented a second time.
                    boolean wasPending = isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Cancel and error replies only release a counted download; no status is set and
            // nothing is broadcast for them.
            if ("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap created in this file; what it limits is defined by
     * AudioCacheMap.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Saves without checking for pending changes; startSaver still skips empty names and a save
     * already running for this name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Ignores null, empty and already-loading names. The loader reply reaches
     * AudioCacheLoaderReceiver, and only a LOADED for currentFilename switches the map.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(intent);

            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that later reports SAVED give
     * lastSaveTime 1200, so nothing is pending; a change at 1300 during that save still gives 1300
     * > 1200, so it is saved next time.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current map under currentFilename; nothing happens when that name is empty or a
     * save of the same name is already running.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Without a registered map a fresh empty one is created, registered and loaded from its file;
     * otherwise the registered map is reused and, when withRegister is true, absorbs the outgoing
     * map. currentFilename changes last, after the map has been chosen.
     */
    private void switchCache(String fileName, boolean withRegister) {
        AudioCacheMap map = findCache(fileName);

        if (map == null) {
            // create a new cache map
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            // reuse the registered map
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // if merge & register flag, merge the current cache with the new
            if (withRegister && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        currentFilename = fileName;
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused by the foreground and progress notifications; setOnlyAlertOnce
        // keeps repeated progress updates from alerting again.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily, keeping the rule that pendingDownloads is null when empty; adding a
     * URI already present changes nothing.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // Null-safe for both the set and the URI, so callers need no checks of their own.
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Each call counts one more active download; calling startForeground again with the same ID
     * updates the existing notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A bound instance saves directly. Otherwise a SAVE_CACHE start intent without a file name is
     * sent, so onStartCommand falls back to currentFilename and saves only if that instance has
     * pending changes.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Empty or null names are ignored; a null map removes the name from the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // initialize the map
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for an unregistered name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Stored in the private "AudioCacheService" preferences under "notfound_" plus the file name,
     * and read back by preloadCache; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so it can be looked up by that
     * name during the save. Starting a save for a different name replaces savingFilename, and the
     * earlier save's replies are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cacheMap);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFilename = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Notify receivers

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by startDownload when the requested file already exists on disk and overwrite was
        // not asked for.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from FileDownloaderReceiver and from AudioCacheUpdaterReceiver when a download is
     * recorded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE; broadcastErrorFor instead puts the URI in
     * EXTRA_FROM_URI together with a message, so receivers can tell the two apart.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FROM_URI, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite its parameter name, the first argument is put in EXTRA_FROM_URI; callers pass the
     * URI.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final int getProgress(String uri) {
        // After onDestroy sets cache to null, these accessors return defaults such as -1, NONE,
        // false or "" and the setters do nothing.
        return (cache != null) ? cache.getProgress(uri) : -1;
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * name must not be null. Files marked not found and the current file are skipped; any other
     * name is loaded with the merge flag, which AudioCacheLoaderReceiver folds into the current
     * map and then deletes.
     */
    public final void preloadCache(String name) {
        if (name.length() > 0) {

            // check if it's marked not found already
            boolean markedNotFound = false;
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (markedNotFound) {
                return;
            }

            // skip the current loaded set
            if (name.equals(currentFilename)) {
                return;
            }

            // load the cache instance to merge from
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, name);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * With "a" current, selecting "b" registers and saves "a", then switches without merging. With
     * no file selected, the entries of the unnamed map are merged into "b". Once cache is null,
     * the switch runs without a merge.
     */
    public final void selectCache(String name) {
        if (name.length() > 0) {

            if (cache != null) {
                // ignore if switching to the already loaded set
                if (name.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    // save current
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                    // switch to requested
                    switchCache(name, false);
                    return;

                } else {
                    switchCache(name, true);
                    return;
                }
            }

            switchCache(name, false);
        }
    }

    public final boolean download(String uri, boolean autoplay) {
        // Same as startDownload with no overwrite and no PendingIntent.
        return startDownload(uri, false, autoplay, null);
    }

    public final boolean startDownload(String uri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already being counted returns true at once, so repeated requests start no second
        // download and do not raise activeDownloads again.
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0) {

            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if (!overwriteIfExists && cache.isCached(uri)) {
                String toPath = cache.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    // the file exists let it be there (with the appropriate status)
                    cache.setStatus(uri, CacheItem.Status.READY);
                    // broadcast the already available
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                } // otherwise download it again (continue)
            }

            // Connectivity is checked only after the cache check, so files already on disk are
            // still served offline; offline new downloads return false with no status change.
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }

            // Queue the download
            cache.setStatus(uri, CacheItem.Status.QUEUED);

            // make sure the cache directory exists
            File dir = new File(cache.getCacheDirectory());
            dir.mkdirs();

            // The entry's alias is set to the temporary path, while the downloader gets
            // getFilePath(uri) as its target.
            String tempPath = cache.getTempPath(uri);
            cache.setFileAlias(uri, tempPath);

            // prepare the intent for the downloader service
            Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
            fileDownloadIntent.putExtra(EXTRA_FROM_URI, uri);
            fileDownloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
            fileDownloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            fileDownloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tagging with currentFilename lets FileDownloaderReceiver tell later whether the
            // download still belongs to the current map or must be handed to AudioCacheUpdater.
            fileDownloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUDIO_CACHE_FILENAME", currentFilename);

            // add timestamp & autoplayIntent
            fileDownloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            if (autoplayIntent != null) {
                fileDownloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            fileDownloadIntent.putExtra(EXTRA_OVERWRITE, overwriteIfExists);

            // reject responses with mime type text/html
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

            // start downloading
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The counter goes up before the downloader starts and the URI is tracked right after,
            // so the matching DOWNLOADED, CANCELLED or ERROR finds it pending and takes the count
            // back down.
            showForeground(notification);
            startService(fileDownloadIntent);

            trackDownload(uri);

            return true;
        }

        return false;
    }

    public final boolean deleteCache(final String uri) {

        // Returns false when offline, when the URI is not cached or when no map is loaded; once
        // past this check it returns true even if the path is empty and nothing is deleted.
        if (cache != null && uri != null && uri.length() > 0 &&
                ConnectivityChecker.isConnected() && cache.isCached(uri)) {

            // delete the file
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    // onDestroy may clear cache before the delete ends: the map is taken now
                    final AudioCacheMap cacheMap = cache;
                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                        if (result) {
                            cacheMap.setPinned(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorFor(uri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the entry is unpinned and reset at once, with
                    // no deleted broadcast.
                    cache.setPinned(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            // Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast
            // then sets the status and releases the counted download.
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                // send INTENT to cancel
                Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final CacheItem getCacheItem(String uri) {
        // The item and status lookups fall back to CacheItem.empty() and Status.NONE when no map
        // is loaded.
        return (cache != null) ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    public final boolean hasCacheEntry(String uri) {
        return (cache != null) ? cache.hasCacheEntry(uri) : false;
    }

    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    public final String getFileAlias(String uri) {
        return (cache != null) ? cache.getFileAlias(uri) : "";
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance; returning true from
        // onUnbind has Android call onRebind on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // localBroadcastManager is set first because the receivers registered below and
        // cacheStatusListener send through it.
        super.onCreate();

        // Get the LocalBroadcastManager instance to send BROADCAST_* messages about the
        // status of the operations.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, notifications need this channel before the first
            // startForeground; it is low importance, hidden on the lock screen, and has no badge,
            // lights or vibration.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Use the default cache instance
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance, guarded by its null field;
        // onDestroy unregisters them and resets the fields.
        if (downloaderReceiver == null) {
            // Register the broadcast receiver for download status messages.
            IntentFilter statusIntentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
            }
        }

        // Register the broadcast receiver for saver status updates.
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
                // Resetting the saving and loading names means no save or load is treated as
                // running when the instance starts.
                savingFilename = "";
            }
        }

        // Register the broadcast receiver for loader status updates.
        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
                loadingFilename = "";
            }
        }

        // Register the broadcast receiver for updater status updates.
        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // unregister the broadcast receiver: FileDownloaderReceiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the broadcast receiver: AudioCacheSaverReceiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // unregister the broadcast receiver: AudioCacheLoaderReceiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // unregister the broadcast receiver: AudioCacheUpdaterReceiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFilename was cleared above, so a save of the current file is not
        // skipped as already running; its replies will no longer reach this instance.
        saveIfChanged();

        // Detaching the listeners keeps a map still held in the registry from calling back into
        // this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Service OnStart handler.
     *
     * @param intent  The Intent carrying one of the AudioCache actions and its extras.
     * @param flags   Not used.
     * @param startId Not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; save and load fall back to currentFilename when no file name
        // is given, and download and delete read their URI from EXTRA_FROM_URI.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do: already started at this point
        }

        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // use current file name if not set
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                fileName = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing changed; with it, as
            // sent by requestSave, it runs only when hasPendingChanges is true.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // use current file name if not set
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                fileName = currentFilename;
            }

            loadCache(fileName);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
            // ignored
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result is ignored here; outcomes reach listeners only through broadcasts.
            startDownload(fromUri, overwriteIfExists, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }

        /*
         If NOT_STICKY is returned, the system will not recreate the service unless there is
         a pending intent to start it.
         */
        return Service.START_NOT_STICKY;
    }

}

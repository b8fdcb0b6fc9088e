package cloud.torviria.mahmudshahatanwer;

import android.content.Context;

/**
 * One entry of the download cache: the cached file's name, its status, whether the downloaded file
 * is held (pinned), the alias the service stores, the saved playback position and when the entry
 * was last changed.
 */
public class CacheItem {

    /**
     * What is happening to a cached URL. Each status has a label for the screens.
     */
    public enum Status {
        NONE(0),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this status; NONE has none (an empty string).
         */
        public String getLabel(Context context) {
            return (labelId != 0) ? context.getString(labelId) : "";
        }
    }

    /** Name of the file in the cache directory. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** True while the downloaded file is held in the cache. */
    public boolean pinned;
    public String alias = "";
    /** Saved playback position in ms, -1 when none is saved. */
    public int progress = -1;
    /** When the entry was last changed (ms since the epoch). */
    public long lastUsed;

    /**
     * A new item standing for "no entry".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.pinned = pinned;
        item.alias = alias;
        item.progress = progress;
        item.lastUsed = lastUsed;
        return item;
    }
}

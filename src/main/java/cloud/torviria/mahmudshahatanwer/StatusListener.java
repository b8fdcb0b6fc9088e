package cloud.torviria.mahmudshahatanwer;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}

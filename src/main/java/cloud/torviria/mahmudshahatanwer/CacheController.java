package cloud.torviria.mahmudshahatanwer;

/**
 * What the track list reads from the download cache: saved position and status per URL.
 */
public interface CacheController {
    int getProgress(String uri);

    CacheItem.Status getStatus(String uri);
}

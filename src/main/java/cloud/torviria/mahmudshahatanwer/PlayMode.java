package cloud.torviria.mahmudshahatanwer;

/**
 * How a remote track is played: streamed while it plays, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

package cloud.torviria.mahmudshahatanwer;

/**
 * The steps and outcomes of the playlist manager's work (loading, expanding and saving a playlist).
 * The manager stores the name of the current one in its preferences and sends it in error broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

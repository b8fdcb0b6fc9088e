package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss" or "h:mm:ss") and download progress for display, and scales byte
 * counts to values a ProgressBar can hold.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times show
     * as "0:00".
     */
    public static String formatTime(int milliseconds) {
        return formatSeconds(milliseconds / 1000L);
    }

    /**
     * Formats a duration in seconds the same way as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    /**
     * Fills format (e.g. "Downloading %1$s of %2$s") with the downloaded and the total size.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills format (e.g. "Downloading %1$s") with the downloaded size, for downloads of unknown size.
     */
    public static String formatDownloaded(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Returns a byte count in kilobytes, so that sizes over 2 GB still fit a ProgressBar's int.
     */
    public static int progressValue(long bytes) {
        return (int) (bytes / 1024L);
    }

    private static String formatSeconds(long totalSeconds) {
        long seconds = Math.max(0L, totalSeconds);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long rest = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%d:%02d", minutes, rest);
    }
}

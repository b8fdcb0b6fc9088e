package cloud.torviria.mahmudshahatanwer;

/**
 * What the track-info dialog shows about an item: the status of a SHOUTcast stream (listeners,
 * bitrate) and the song title. The single {@link #empty()} instance means "nothing known" and is
 * compared by identity.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream's source is offline, any other value when it is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** Never null; empty when there is no title. */
    public String getSongTitle() {
        return songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }
}

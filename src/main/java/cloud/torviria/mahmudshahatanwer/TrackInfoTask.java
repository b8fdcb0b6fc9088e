package cloud.torviria.mahmudshahatanwer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track-info dialog shows. The result goes to
 * the listener on the main thread; a task cancelled with {@code cancel(true)} reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    /** Receives the result of a task that was not cancelled. */
    public interface Listener {
        void onTrackInfo(StreamInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /** A StreamInfo holding a file's title alone, or the empty one when there is no title. */
    protected static StreamInfo titleInfo(String title) {
        if (title == null || title.trim().length() == 0) {
            return StreamInfo.empty();
        }
        return new StreamInfo(0, 0, 0, 0, 0, 0, title.trim());
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}

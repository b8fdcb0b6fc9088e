package cloud.torviria.mahmudshahatanwer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of an audio file on the network (or any other URL the media framework
 * opens). No title, or a file that can't be read, gives {@link StreamInfo#empty()}.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that opens http(s) URLs; the other takes a path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return titleInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}

/*
 * onHandleIntent uses the FILENAME extra both as the file for getFileStreamPath and as the key for
 * registerCache, and the outcome of read picks the broadcast action. IntentService handles one
 * request at a time on its worker thread, so queued loads finish in order.
 */
package cloud.torviria.mahmudshahatanwer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map saved in FILENAME (in the app's files) on a worker thread, registers it
 * with AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(fileName, read(getFileStreamPath(fileName)));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // Must precede the IOException catch, as FileNotFoundException is one; a missing file
            // is reported apart from a damaged one.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from fromJson on an unknown status name; on any
            // failure registerCache is never reached.
            action = BROADCAST_ERROR;
        }
        // MERGE_AND_DELETE is only echoed back, false when absent, for the receiver to act on.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * The map saved in file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new AtomicFile(file).readFully();
        // fromJson does not trim, so a saved map larger than the capacity loads whole.
        return AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8), AudioCacheService.getDefaultCapacity());
    }
}

package cloud.torviria.mahmudshahatanwer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one saved in
 * that file, else a new one) and writes that map to the file, on a worker thread. Broadcasts SAVED
 * or ERROR echoing the request's extras. Started with startForegroundService, it goes to the
 * foreground at once and stops when its work is done.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.mahmudshahatanwer.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "cloud.torviria.mahmudshahatanwer.extra.KEY";
    static final String EXTRA_PATH = "cloud.torviria.mahmudshahatanwer.extra.PATH";

    private static final int NOTIFICATION_ID = 0x0CAC4E02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNow(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        File file = getFileStreamPath(fileName);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setDownloaded(intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_PATH));
            AudioCacheSaver.write(map, file);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

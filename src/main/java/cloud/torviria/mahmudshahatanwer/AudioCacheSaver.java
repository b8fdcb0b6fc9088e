package cloud.torviria.mahmudshahatanwer;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to that file in
 * the app's files, on a worker thread, and broadcasts SAVED, CANCELLED (no such map) or ERROR with
 * FILENAME. Started with startForegroundService, it goes to the foreground at once and stops when
 * its work is done.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.AudioCacheSaver.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache_files";
    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNow(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String action;
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                write(map, getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }

    /**
     * Replaces file with the map, all or nothing.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        byte[] data = map.toJson().getBytes(StandardCharsets.UTF_8);
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
        atomicFile.finishWrite(out);
    }

    /**
     * Puts service in the foreground under its own notification id, with a "saving" notification
     * on the cache files' channel.
     */
    static void startForegroundNow(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.cache_files_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.cache_files_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build());
    }
}

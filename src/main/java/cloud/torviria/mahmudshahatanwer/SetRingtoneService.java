package cloud.torviria.mahmudshahatanwer;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the device's ringtone, notification sound or alarm sound. The item's audio
 * (its downloaded cache file, its asset in the playlist folder, or its local file) is copied
 * into the shared Ringtones, Notifications or Alarms folder and added to the MediaStore with the
 * matching IS_RINGTONE / IS_NOTIFICATION / IS_ALARM flag, then set as the default for that type.
 * Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.ERROR";

    /** The cache map that the activities select in AudioCacheService, where downloads are listed. */
    private static final String CACHE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                done = item != null && setAudioAs(item, folder, type);
            } catch (IOException | RuntimeException e) {
                done = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    private boolean setAudioAs(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String name = targetName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        try (InputStream in = openAudio(item, folder)) {
            if (in == null) {
                return false;
            }
            uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? insertThroughMediaStore(in, directory, name, values)
                    : insertFile(in, directory, name, values);
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Android 10 and later: the MediaStore creates the file in the shared folder and the audio is
     * written through it. The row stays hidden (pending) until the copy is complete.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri insertThroughMediaStore(InputStream in, String directory, String name,
            ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        boolean copied = false;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new FileNotFoundException(uri.toString());
            }
            copy(in, out);
            copied = true;
        } finally {
            if (!copied) {
                resolver.delete(uri, null, null);
            }
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    /** Before Android 10: the file is copied into the shared folder and its path is inserted. */
    private Uri insertFile(InputStream in, String directory, String name, ContentValues values)
            throws IOException {
        File targetDir = Environment.getExternalStoragePublicDirectory(directory);
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            return null;
        }
        File target = new File(targetDir, name);
        boolean copied = false;
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            copied = true;
        } finally {
            if (!copied) {
                target.delete();
            }
        }
        ContentResolver resolver = getContentResolver();
        String path = target.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left from an earlier copy to the same path is replaced.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        values.put(MediaStore.MediaColumns.DATA, path);
        return resolver.insert(contentUri, values);
    }

    /**
     * A downloaded copy comes first; then the asset in the playlist folder; then the item's own
     * file. A remote item that is not downloaded gives null.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_NAME);
        if (cache != null && cache.isCached(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        if (item.isAsset()) {
            String fileName = item.url;
            if (folder != null && folder.length() > 0) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        if (item.isRemote()) {
            return null;
        }
        Uri uri = Uri.parse(item.url);
        String path = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : item.url;
        return new FileInputStream(path);
    }

    /** The file name the item's URL ends in, so the copy keeps the file's extension. */
    private static String targetName(AudioItem item) {
        String name = Uri.parse(item.url).getLastPathSegment();
        return (name != null && name.length() > 0) ? name : "ringtone";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}

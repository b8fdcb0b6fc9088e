/*
 * Starts SetRingtoneService with the audio item, folder and ringtone-type extras, then waits for
 * its local RINGTONE_SET or ERROR broadcast. For success it checks that the system default for
 * that type is a MediaStore row holding the expected bytes, under the expected relative path, with
 * only the matching flag set. The cases are an asset item, a URL item whose download is recorded
 * in a registered AudioCacheMap, and audio that cannot be found.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started with the extras Podcast25766.setAudioAs puts in its intent. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extras and both broadcast actions share this prefix.
     */
    private static final String PREFIX = "cloud.torviria.mahmudshahatanwer.SetRingtoneService.";
    private static final String FOLDER = "Podcast25766/podcast_playlist_0";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions are kept in arrival order; run waits for this list to grow.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The receiver is registered before each test, so every broadcast the service sends is
        // recorded once the main looper idles.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void forgetCache() {
        // Registers null under the key the download test used, so its cache is not left in place
        // for later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void assetEpisodeBecomesTheRingtone() throws Exception {
        // The asset name is relative to FOLDER, and the expected bytes are read from that same
        // asset path.
        run("welcome.wav", AudioItem.Type.ASSET, RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        try (InputStream asset = context.getAssets().open(FOLDER + "/welcome.wav")) {
            assertDefault(RingtoneManager.TYPE_RINGTONE, asset.readAllBytes(), "Ringtones/",
                    AudioColumns.IS_RINGTONE);
        }
    }

    @Test
    public void downloadedEpisodeBecomesTheAlarmSound() throws Exception {
        String url = "http://127.0.0.1/feed/episode-7.mp3";
        // The file is put in the cache's own directory and marked as downloaded for the url. The
        // cache is then registered under the name the service looks up, so the service copies this
        // local file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File download = new File(cache.getCacheDirectory(), "episode-7.mp3");
        download.getParentFile().mkdirs();
        // Five known bytes, so the copy can be compared exactly.
        byte[] audio = {1, 2, 3, 4, 5};
        Files.write(download.toPath(), audio);
        cache.setDownloaded(url, download.getAbsolutePath());
        AudioCacheService.registerCache("audio_cache.dat", cache);

        run(url, AudioItem.Type.URL, RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        assertDefault(RingtoneManager.TYPE_ALARM, audio, "Alarms/", AudioColumns.IS_ALARM);
    }

    @Test
    public void missingAudioBroadcastsError() throws Exception {
        // This local path does not exist, so there is no file to copy.
        run("/no/such/dir/episode.mp3", AudioItem.Type.URL, RingtoneManager.TYPE_NOTIFICATION);
        // A remote episode that was never downloaded has nothing to copy either.
        run("http://127.0.0.1/feed/other.mp3", AudioItem.Type.URL, RingtoneManager.TYPE_NOTIFICATION);

        // Each run sends one error, so there are two in all, and no notification default has been
        // set.
        assertEquals(List.of(PREFIX + "ERROR", PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Builds the item and starts the service through Robolectric's controller. It then polls every
     * 10 ms for up to 10 s, idling the main looper, until a new broadcast arrives. On timeout it
     * returns without failing, and the caller's check on broadcasts reports the miss.
     */
    private void run(String url, AudioItem.Type itemType, int type) throws InterruptedException {
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = url;
        item.title = "Episode";
        item.type = itemType;
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item.build())
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Counting beforehand makes each call wait for its own broadcast; the missing-audio test
        // calls run twice.
        int before = broadcasts.size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000;
                broadcasts.size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The default for type is a MediaStore row in folder, with only flag set, holding audio. */
    private void assertDefault(int type, byte[] audio, String folder, String flag)
            throws Exception {
        // The default is read back from the system setting, not from the service.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
        // A full-row query, so relative_path and all three flags can be read.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow("relative_path")));
            for (String column : new String[] {AudioColumns.IS_RINGTONE,
                    AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}) {
                // The expected value is 1 for the flag column only and 0 for the other two; for
                // TYPE_ALARM that means IS_ALARM=1, IS_RINGTONE=0 and IS_NOTIFICATION=0.
                assertEquals(column, column.equals(flag) ? 1 : 0,
                        row.getInt(row.getColumnIndexOrThrow(column)));
            }
        }
    }
}

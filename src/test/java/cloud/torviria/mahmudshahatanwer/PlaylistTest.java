package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playlist's track-stepping rules, its expander and JSON loader, AudioItem's parcel form, and the
 * date and time helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ID = "cloud.torviria.mahmudshahatanwer.Podcast25766_Episode";

    private static Playlist playlist(int size, Playlist.RepeatMode repeat,
            Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] descriptions = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "https://example.invalid/" + i + ".mp3";
            titles[i] = "Episode " + i;
            descriptions[i] = "About " + i;
            types[i] = "URL";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "folder");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setArrays(files, titles, descriptions, types).build();
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Trigger.END_OF_TRACK));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());

        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, off.next(Playlist.Trigger.END_OF_TRACK));
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.Trigger.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
    }

    @Test
    public void manualNextWrapsUnlessRepeatIsOff() {
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertEquals(2, one.next(Playlist.Trigger.MANUAL));
        assertEquals(0, one.next(Playlist.Trigger.MANUAL));

        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.Trigger.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(-1, empty.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void previousWrapsOnlyUnderAllTracks() {
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        assertEquals(0, all.previous());
        assertEquals(2, all.previous());

        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
    }

    @Test
    public void shufflePicksAnotherValidTrack() {
        Playlist shuffled = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(2);
        for (int i = 0; i < 50; i++) {
            int before = shuffled.getCurrentIndex();
            int index = (i % 2 == 0) ? shuffled.next(Playlist.Trigger.END_OF_TRACK)
                    : shuffled.previous();
            assertTrue(shuffled.isValidIndex(index));
            assertNotEquals(before, index);
            assertEquals(index, shuffled.getCurrentIndex());
        }
        Playlist single = playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(0, single.next(Playlist.Trigger.MANUAL));

        // Repeating one track wins over shuffle when the track ends.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Trigger.END_OF_TRACK));
    }

    @Test
    public void expanderBuildsItemsAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "podcast/folder");
        Playlist built = expander.setArrays(new String[] {"a.mp3", "http://x/live"},
                new String[] {"A", "Live"}, new String[] {"", ""},
                new String[] {"ASSET", "LIVE_STREAM"}).build();
        assertEquals(Playlist.PlaylistExpander.Status.LOADED, expander.status);
        assertEquals(2, built.size());
        assertTrue(built.getItem(0).isAsset() && built.getItem(0).isLocal());
        assertTrue(built.getItem(1).isLiveStream() && built.getItem(1).isRemote());
        assertEquals("podcast/folder", built.folder);
        assertEquals(ID, built.ownerClassName);
        assertEquals("Podcast25766_Episode", built.ownerName);
        assertTrue(built.timestamp > 0);

        Playlist.PlaylistExpander mismatched = new Playlist.PlaylistExpander(ID, "f");
        assertEquals(0, mismatched.setArrays(new String[] {"a"}, new String[0], new String[0],
                new String[0]).build().size());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(ID, "f");
        cancelled.cancel();
        cancelled.setArrays(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"URL"});
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.items.size());
        assertEquals(0, cancelled.timestamp);
    }

    @Test
    public void loaderRoundTripKeepsPlaylistAndSaveTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context));
        Playlist original = playlist(2, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.ShuffleMode.SHUFFLE);
        original.ordering = Playlist.Ordering.MANUAL;
        original.title = "Podcast";
        original.attributes.put("key", "value");
        AudioItem item = original.getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2002";
        item.author = "Author";
        item.pubDate = "Wed, 02 Oct 2002 13:00:00 GMT";
        item.duration = 3725;
        original.setCurrentIndex(1);

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(original).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.loadedAt >= before && loader.loadedAt <= System.currentTimeMillis());

        Playlist loaded = new Playlist(loader, context);
        assertTrue(loaded.isSame(original));
        assertEquals(original.items, loaded.items);
        assertEquals(original.attributes, loaded.attributes);
        assertEquals(original.timestamp, loaded.timestamp);
        assertEquals(Playlist.Ordering.MANUAL, loaded.ordering);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Podcast", loaded.title);
        assertEquals("folder", loaded.folder);
        assertEquals(original.ownerClassName, loaded.ownerClassName);
        assertEquals(original.ownerName, loaded.ownerName);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loaderReportsMissingAndCorruptFiles() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
            fail("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        try (FileOutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
        }
        try {
            new Playlist.PlaylistLoader().load(context, "corrupt.json");
            fail("expected IOException");
        } catch (FileNotFoundException e) {
            fail("a corrupt file is not a missing one");
        } catch (IOException expected) {
            // the manager reports ERROR_LOADING
        }
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)
                .getItem(0);
        item.artist = "Artist";
        item.duration = 42;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertTrue(copy.isSame(item));
        assertFalse(copy.isSame(AudioItem.empty()));
        assertFalse(copy.isSame(null));
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOthers() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(DateParser.parse("Wed, 02 Oct 2002 15:00:00 +0200"));
        assertEquals(13, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(2, calendar.get(Calendar.DAY_OF_MONTH));
        Date iso = DateParser.parse("2002-10-02");
        Calendar local = Calendar.getInstance();
        local.setTime(iso);
        assertEquals(Calendar.OCTOBER, local.get(Calendar.MONTH));
        local.setTime(DateParser.parse("2002"));
        assertEquals(2002, local.get(Calendar.YEAR));
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("soon"));
        assertNull(DateParser.parse("2002-13-45"));
    }

    @Test
    public void timeFormatterSwitchesToHoursAndScalesLargeSizes() {
        assertEquals("59:59", TimeFormatter.formatTime(3599999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("1:02:05", TimeFormatter.formatDuration(3725));
        assertEquals(3 * 1024 * 1024, TimeFormatter.progressValue(3L * 1024 * 1024 * 1024));
    }
}

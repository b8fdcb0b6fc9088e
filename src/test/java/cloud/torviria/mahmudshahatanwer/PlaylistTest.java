/*
 * Builds small playlists through PlaylistExpander and checks what next and previous return, and
 * what they leave as the current index, under each repeat and shuffle mode. A return of -1 means
 * no step was taken, and the current index is then unchanged. A last case checks that an expander
 * cancelled before it is filled collects nothing.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist's track-stepping rules under the repeat and shuffle modes, and a cancelled expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same string ScreensTest passes as Podcast25766_Episode.class.getName().
     */
    private static final String ID = "cloud.torviria.mahmudshahatanwer.Podcast25766_Episode";

    /**
     * Track i gets its own url, title and description, and the type "URL", so the four parallel
     * arrays all have length size; a size of 0 yields an empty playlist.
     */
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
        // No test here reads the folder argument.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "folder");
        // The modes are set on the expander before build, so the built playlist starts out with
        // them.
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setArrays(files, titles, descriptions, types).build();
    }

    @Test
    public void manualNextWrapsUnlessRepeatIsOff() {
        // A manual next still steps under ONE_TRACK: from 1 to 2, then from 2 it wraps to 0.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        assertEquals(2, one.next(Playlist.Trigger.MANUAL));
        assertEquals(0, one.next(Playlist.Trigger.MANUAL));

        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        // Under OFF, next from the last index 2 returns -1 and leaves 2 current.
        assertEquals(-1, off.next(Playlist.Trigger.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // An empty list gives -1 in both directions, even with ALL_TRACKS and SHUFFLE set.
        Playlist empty = playlist(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(-1, empty.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void previousWrapsOnlyUnderAllTracks() {
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        // Under ALL_TRACKS, previous goes from 1 to 0, then wraps from 0 to 2.
        assertEquals(0, all.previous());
        assertEquals(2, all.previous());

        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(0);
        // Under OFF, previous from 0 returns -1 and leaves 0 current.
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
    }

    @Test
    public void shufflePicksAnotherValidTrack() {
        Playlist shuffled = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(2);
        // Shuffle picks at random, so this repeats 50 alternating steps. Each step must land on a
        // valid index that differs from the one before and becomes current.
        for (int i = 0; i < 50; i++) {
            int before = shuffled.getCurrentIndex();
            int index = (i % 2 == 0) ? shuffled.next(Playlist.Trigger.END_OF_TRACK)
                    : shuffled.previous();
            assertTrue(shuffled.isValidIndex(index));
            assertNotEquals(before, index);
            assertEquals(index, shuffled.getCurrentIndex());
        }
        Playlist single = playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // With one track there is no other to pick, so shuffle returns 0 itself instead of -1.
        assertEquals(0, single.next(Playlist.Trigger.MANUAL));

        // Repeating one track wins over shuffle when the track ends.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Trigger.END_OF_TRACK));
    }

    @Test
    public void cancelledExpanderBuildsNoItems() {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(ID, "f");
        // cancel comes before setArrays, so setArrays adds no item and timestamp keeps 0.
        cancelled.cancel();
        cancelled.setArrays(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"URL"});
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.items.size());
        assertEquals(0, cancelled.timestamp);
    }
}

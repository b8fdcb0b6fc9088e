/*
 * Starts the list screen through its launcher with the audio and cache services run by a test
 * runner, prints the toolbar title and rows, and checks the playlist manager's load, expand and
 * save paths. The manager's states are seen only through its shared-preferences file: a listener
 * appends each changed value to a list, so each test can assert the exact order of states. Each
 * start reuses the file saved by an earlier start in the same test, which is how the fresh, stale
 * and unreadable cases are set up.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the list screen as its launcher does, with its services run as the system would, and prints what
 * the screen shows (the README's start command). Then the playlist manager's load, expand and save paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    /**
     * The playlist file the manager writes in app-private storage; the stale and unreadable tests
     * overwrite it directly.
     */
    private static final String PLAYLIST_FILE = "Podcast25766_playlist.json";
    private final ServiceRunner services = new ServiceRunner();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Appends the new string value of whichever key changed, so the list holds the manager's
     * states in the order they were written.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener recorder =
            (prefs, key) -> statuses.add(prefs.getString(key, ""));

    @Before
    public void setUp() {
        // Both services are registered for their start actions before any activity starts, so the
        // binds made during startup can reach them.
        services.bindable(AudioCacheService.class, "cloud.torviria.mahmudshahatanwer.AudioCache.action.START");
        services.bindable(AudioService.class, "cloud.torviria.mahmudshahatanwer.audio.action.START");
        services.app.getSharedPreferences("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(recorder);
    }

    private static List<String> rows(Podcast25766 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no child views, so
        // getChildCount would be 0 and no rows would be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesTheEpisodesThenTheNextStartLoadsThem() {
        Podcast25766 activity = services.startList().get();
        String title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
        List<String> rows = rows(activity);
        System.out.println(title);
        rows.forEach(row -> System.out.println("  " + row));

        assertEquals("Podcast", title);
        assertEquals(List.of("Episode 1: Getting started", "Episode 2: Questions and answers", "Welcome"), rows);
        // With no saved file the manager goes from NOT_FOUND to expanding, then saves what it
        // expanded.
        assertEquals(List.of("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);

        statuses.clear();
        assertEquals(3, rows(services.startList().get()).size());
        // Only the second state is checked, since what follows FRESH is not asserted here.
        assertEquals("FRESH", statuses.get(1));
    }

    @Test
    public void aStaleFileIsExpandedAgainAndAnUnreadableOneStillGivesTheList() throws Exception {
        // Runs a full first start and teardown, then lets the services finish, so the playlist
        // file exists before it is read below.
        services.startList().pause().stop().destroy();
        services.run();
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                services.app.getFileStreamPath(PLAYLIST_FILE).toPath())));
        // Moves savedAt back 172,800,000 ms, two days, so the next load finds the file STALE.
        saved.put("savedAt", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        try (FileOutputStream out = services.app.openFileOutput(PLAYLIST_FILE, 0)) {
            out.write(saved.toString().getBytes());
        }
        statuses.clear();
        assertEquals(3, rows(services.startList().get()).size());
        // Only the first four states are compared, since the expand is followed by save states
        // that are left unchecked.
        assertEquals(List.of("LOADING", "STALE", "EXPANDING", "EXPANDED"), statuses.subList(0, 4));

        try (FileOutputStream out = services.app.openFileOutput(PLAYLIST_FILE, 0)) {
            out.write("{not json".getBytes());
        }
        statuses.clear();
        assertEquals(3, rows(services.startList().get()).size());
        // A file that is not JSON gives ERROR_LOADING, yet the list is still rebuilt by expanding,
        // so three rows show.
        assertEquals(List.of("LOADING", "ERROR_LOADING", "EXPANDING", "EXPANDED"), statuses.subList(0, 4));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerShownThenHidden() {
        Podcast25766 activity = services.startList().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        statuses.clear();

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded, standing for the spinner, while the
        // expand is still pending in the services.
        assertTrue(refresh.isActionViewExpanded());
        services.run();

        assertFalse(refresh.isActionViewExpanded());
        // Refresh skips LOADING and goes straight to expanding and saving.
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        // Drains what the refresh left on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

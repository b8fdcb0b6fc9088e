/*
 * Robolectric checks of the Up button on the two podcast screens. The app's two services are made
 * bindable so the activities can connect during setup. showsUp reads the action bar's
 * DISPLAY_HOME_AS_UP flag. The episode check clicks home and expects the list activity to start
 * with CLEAR_TOP and the episode to finish. The list check expects home to leave the activity
 * open.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Up on the episode (detail) screen goes back to the list; the list screen has no Up. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** The screens bind the app's own services, as the system would connect them. */
    @Before
    public void bindServices() {
        new ServiceRunner()
                .bindable(AudioCacheService.class,
                        "cloud.torviria.mahmudshahatanwer.AudioCache.action.START")
                .bindable(AudioService.class, "cloud.torviria.mahmudshahatanwer.audio.action.START");
    }

    private static boolean showsUp(AndromoActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upOnEpisodeGoesToTheListAndFinishes() {
        // The episode screen is started with a track index, here 0 for the first item.
        Intent intent = new Intent().putExtra("TRACK_INDEX", 0);
        Podcast25766_Episode episode =
                Robolectric.buildActivity(Podcast25766_Episode.class, intent).setup().get();
        assertTrue(showsUp(episode));

        ShadowActivity shadow = shadowOf(episode);
        // clickMenuItem returns true only when the activity handled the home item.
        assertTrue(shadow.clickMenuItem(android.R.id.home));

        Intent parent = shadow.getNextStartedActivity();
        assertEquals(Podcast25766.class.getName(), parent.getComponent().getClassName());
        // With CLEAR_TOP, an existing list instance is brought forward instead of a second one
        // being stacked above the episode.
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void listScreenHasNoUp() {
        Podcast25766 list = Robolectric.buildActivity(Podcast25766.class).setup().get();
        assertFalse(showsUp(list));

        // The click's result is ignored here; only the fact that the activity stays open is
        // checked.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertFalse(list.isFinishing());
    }
}

package cloud.torviria.mahmudshahatanwer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ad hooks and their way of opening another screen. No ad network ships with this
 * app, so the ad calls show no ad: the ad area is hidden and there is no ad state to keep.
 */
public final class ActivityCleaner {

    private ActivityCleaner() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /** Hides the ad area, since there is no ad to put in it. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void resetAdState() {
    }

    /** Opens the launcher's screen at once (no interstitial ad comes first). */
    public static void launch(Activity activity, IntentLauncher launcher) {
        launcher.run();
    }
}

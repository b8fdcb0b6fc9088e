/*
 * Wraps an activity and an intent as a Runnable, so the activity starts only when run is called.
 */
package cloud.torviria.mahmudshahatanwer;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent from an activity when run.
 */
public class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

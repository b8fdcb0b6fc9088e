package cloud.torviria.mahmudshahatanwer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms between start() and stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (started) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    /** A second start while started changes nothing. */
    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}

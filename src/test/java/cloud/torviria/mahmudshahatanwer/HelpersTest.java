package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ThemeUtils.contrastColor and Blinker's timing. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void contrastColorIsBlackOnLightAndWhiteOnDark() {
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(Color.WHITE));
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(Color.YELLOW));
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(Color.BLACK));
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(Color.BLUE));
        assertEquals(Color.WHITE, ThemeUtils.contrastColor(Color.rgb(127, 127, 127)));
        assertEquals(Color.BLACK, ThemeUtils.contrastColor(Color.rgb(128, 128, 128)));
    }

    @Test
    public void blinkerRunsEveryHalfSecondWhileStarted() {
        AtomicInteger runs = new AtomicInteger();
        Blinker blinker = new Blinker(runs::incrementAndGet);
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(3, runs.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, runs.get());

        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, runs.get());
    }
}

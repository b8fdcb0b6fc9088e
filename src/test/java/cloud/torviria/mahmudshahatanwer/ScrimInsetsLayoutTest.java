/*
 * Gives each scrim layout an opaque green insetForeground, lays it out at 100x100, draws it into a
 * bitmap and samples pixels. Before insets are dispatched, the sampled border pixels are
 * transparent. Afterwards, pixels in all four inset bands are green, and points just inside the
 * bands stay transparent. Native graphics mode makes Robolectric really render the pixels.
 */
package cloud.torviria.mahmudshahatanwer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Both scrim layouts paint their insetForeground over the four insets, once they have insets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void frameLayoutDrawsScrimOverInsets() {
        // The attribute value "#ff00ff00" is the same ARGB value as Color.GREEN, which the pixels
        // are compared with.
        checkScrim(new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build()));
    }

    @Test
    public void linearLayoutDrawsScrimOverInsets() {
        checkScrim(new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build()));
    }

    /** A 100x100 layout with insets left 5, top 10, right 15, bottom 20. */
    private static void checkScrim(View layout) {
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        layout.measure(exactly, exactly);
        layout.layout(0, 0, 100, 100);
        // Bands for insets 5, 10, 15, 20: top rows 0–9, bottom rows 80–99 (100−20), left columns
        // 0–4, right columns 85–99 (100−15). Each band is sampled at both its edges, and the
        // corners are also sampled.
        int[][] insets = {{50, 0}, {50, 9}, {99, 0}, {50, 80}, {0, 99}, {0, 50}, {4, 50}, {85, 50}, {99, 50}};
        // Points one pixel past each band edge (row 10, row 79, column 5, column 84), plus the
        // centre.
        int[][] inside = {{50, 10}, {50, 79}, {5, 50}, {84, 50}, {50, 50}};

        // With no insets yet, none of the band points is painted.
        assertPixels(layout, insets, Color.TRANSPARENT);
        // The framework hands the window's insets to fitSystemWindows through this call.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(5, 10, 15, 20)).build());
        assertPixels(layout, insets, Color.GREEN);
        assertPixels(layout, inside, Color.TRANSPARENT);
    }

    private static void assertPixels(View view, int[][] points, int color) {
        // The bitmap matches the 100x100 layout, so every sample point lies inside it.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int[] p : points) {
            assertEquals(p[0] + "," + p[1], color, bitmap.getPixel(p[0], p[1]));
        }
    }
}

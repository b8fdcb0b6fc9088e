package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads theme attributes and picks a text colour that stands out on a background.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int resolveColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Black on light colours, white on dark ones (perceived brightness, 0..255, split at 128). */
    public static int contrastColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}

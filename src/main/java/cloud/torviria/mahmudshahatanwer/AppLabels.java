package cloud.torviria.mahmudshahatanwer;

import android.content.Context;

/**
 * The app's label, read from its application info. The app has one label, so every index
 * gives it.
 */
public final class AppLabels {

    private AppLabels() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getLabel(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

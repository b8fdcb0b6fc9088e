package cloud.torviria.mahmudshahatanwer;

import android.content.Context;

/**
 * Names of the app's podcast activities, as listed in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The entry at index, or "" when the index is out of range. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}

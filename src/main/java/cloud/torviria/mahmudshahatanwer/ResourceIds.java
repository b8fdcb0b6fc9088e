package cloud.torviria.mahmudshahatanwer;

/**
 * Resource ids that the code reaches under names of its own.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /** Styleables; index 0 of {@link #ScrimInsetsFrameLayout} is the scrim drawable. */
    public static final class Styleable {

        /** Read by ScrimInsetsFrameLayout and ScrimInsetsLinearLayout. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;

        private Styleable() {
        }
    }
}

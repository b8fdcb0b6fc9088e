package cloud.torviria.mahmudshahatanwer;

/**
 * Small helpers for comparing objects that may be null.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Returns true when both are null or when a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

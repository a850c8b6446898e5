package beldetia.marvin.uif.util;

/**
 * Small helpers of the GUI framework.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Null-safe equality.
     */
    public static boolean equals(Object o1, Object o2) {
        // Two nulls are equal; a null and a non-null value never are.
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}

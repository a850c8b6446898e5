package beldetia.core.util.differ;

/** Message helpers of the differs. */
final class DifferUtils {
    private DifferUtils() {
    }

    /** "Different name: v1 <> v2". */
    static String getAttributeDifferenceString(String name, Object v1, Object v2) {
        return "Different " + name + ": " + v1 + " <> " + v2;
    }

    /**
     * Null-safe equality: two nulls are equal, while null and non-null are not.
     */
    static boolean equal(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}

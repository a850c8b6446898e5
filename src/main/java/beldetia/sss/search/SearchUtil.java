/*
 * Combines search option flags into a bit mask of the query features to enumerate.
 */
package beldetia.sss.search;

/**
 * Search helpers.
 */
public class SearchUtil {

    public static final int ENUM_ATOM = 1;
    public static final int ENUM_BOND = 2;
    public static final int ENUM_TAUTOMER = 4;
    public static final int ENUM_VAGUE_BOND = 8;

    /** The query features to enumerate, as ENUM_* bits. */
    public static int getEnumerationOption(boolean exactAtom, boolean exactBond, boolean tautomer, int vagueBondLevel) {
        // Each flag sets its own bit, e.g. exact bonds with vague level 2 give 2 | 8 = 10; a level
        // of zero or below adds nothing.
        return (exactAtom ? ENUM_ATOM : 0) | (exactBond ? ENUM_BOND : 0) | (tautomer ? ENUM_TAUTOMER : 0)
                | (vagueBondLevel > 0 ? ENUM_VAGUE_BOND : 0);
    }
}

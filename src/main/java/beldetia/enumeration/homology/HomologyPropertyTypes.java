package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;

/**
 * The reserved atom properties that refine homology groups, with their value formats.
 */
public class HomologyPropertyTypes {

    /**
     * A single number or a range, e.g. "3" or "1-4".
     */
    private static final String RANGE = "\\d+(-\\d+)?";
    private static final String[] RESERVED = {"BRANCHING", "RINGTYPE", "SATURATION", "SIZE", "DTCOUNT", "TEXTNOTES"};

    /** Deuterium and tritium counts: "D" range and/or "T" range, e.g. D1-4T3. */
    public static class DeuteriumTritium {
        /** "0" or empty counts are left out; null if both are. */
        public static String getPropertyString(String deuterium, String tritium) {
            // For example, ("1-4","3") gives "D1-4T3" and ("0","2") gives "T2".
            String s = (deuterium == null || deuterium.isEmpty() || deuterium.equals("0") ? "" : "D" + deuterium)
                    + (tritium == null || tritium.isEmpty() || tritium.equals("0") ? "" : "T" + tritium);
            return s.isEmpty() ? null : s;
        }

        public static boolean isValidPropertyString(String s) {
            // Both parts are optional, so the regex alone would accept "".
            return !s.isEmpty() && s.matches("(D" + RANGE + ")?(T" + RANGE + ")?");
        }
    }

    /** Size classes: LOW (1-6 carbons), MID (7-10), HIGH (11-), comma separated. */
    public static class Size {
        public static String getPropertyString(boolean low, boolean mid, boolean high) {
            String s = (low ? ",LOW" : "") + (mid ? ",MID" : "") + (high ? ",HIGH" : "");
            // Drops the leading comma. For example, low and high give "LOW,HIGH".
            return s.isEmpty() ? null : s.substring(1);
        }
    }

    /** Letters followed by number ranges, e.g. C1-6N2. */
    public static class Textnotes {
        public static boolean isValidPropertyString(String s) {
            // For example, "C1-6N2" is valid but "C" alone is not.
            return !s.isEmpty() && s.matches("([A-Za-z]+" + RANGE + ")+");
        }
    }

    public static String[] getAllReservedPropertyNames() {
        // A copy, so callers cannot change the shared array.
        return RESERVED.clone();
    }

    /** The reserved names for a homology group atom, none for other atoms. */
    public static String[] getApplicableReservedPropertyNames(MolAtom atom) {
        // Other atoms get an empty array, never null.
        return HomologyConstants.isHandledHomology(atom.getAliasstr()) ? getAllReservedPropertyNames() : new String[0];
    }
}

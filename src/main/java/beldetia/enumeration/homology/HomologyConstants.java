package beldetia.enumeration.homology;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names (atom aliases) of the homology groups of Markush structures.
 */
public class HomologyConstants {

    /**
     * Full names and three-letter short forms, all lowercase to match the lowercased lookup.
     */
    private static final Set<String> HANDLED = new HashSet<String>(Arrays.asList(
            "alkyl", "alkenyl", "alkynyl", "cycloalkyl", "cycloalkenyl", "carbocycle", "aryl", "heteroaryl",
            "heterocycle", "cyclyl", "acyclic", "chk", "che", "chy", "cak", "cen", "cbc", "ary", "har", "het", "cyc", "ahc"));

    /** True if the alias names a homology group (ignoring case). */
    public static boolean isHandledHomology(String alias) {
        // Surrounding whitespace is ignored, and null gives false.
        return alias != null && HANDLED.contains(alias.trim().toLowerCase());
    }
}

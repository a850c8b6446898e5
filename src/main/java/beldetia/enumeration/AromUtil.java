// Stand-in for the Markush aromaticity helpers (no markers are set, none cleared).
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Aromaticity helpers of the enumeration.
 */
public class AromUtil {

    /** Ambiguous aromatic ring markers are not set by this implementation: nothing to clear. */
    public static void clearAmbigAromRingMarkers(Molecule mol) {
    }
}

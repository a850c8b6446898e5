package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.QueryBond;

/**
 * Compares the atoms and bonds of drawing tools by what they draw, not by identity.
 */
class Utils {

    private Utils() {
    }

    /**
     * Same element, charge, isotope and alias (both null counts as equal).
     */
    static boolean equals(MolAtom a1, MolAtom a2) {
        if (a1 == null || a2 == null) {
            return a1 == a2;
        }
        // The classes must match exactly, so an atom never equals one of a subclass, even with the
        // same atomic number.
        return a1.getClass() == a2.getClass()
            && a1.getAtno() == a2.getAtno()
            && a1.getCharge() == a2.getCharge()
            && a1.getMassno() == a2.getMassno()
            && same(a1.getAliasstr(), a2.getAliasstr());
    }

    /**
     * Same bond flags, and the same query for query bonds.
     */
    static boolean equals(MolBond b1, MolBond b2) {
        if (b1 == null || b2 == null) {
            return b1 == b2;
        }
        if (b1 instanceof QueryBond || b2 instanceof QueryBond) {
            // A query bond equals only another query bond with the same query text. Flags are not
            // compared then.
            return b1 instanceof QueryBond && b2 instanceof QueryBond
                && same(b1.getQuerystr(), b2.getQuerystr());
        }
        return b1.getFlags() == b2.getFlags();
    }

    private static boolean same(String s1, String s2) {
        // Null and empty text count as equal, in either order. For example, null and "" are equal,
        // and "" and null are too.
        return s1 == null ? s2 == null || s2.length() == 0 : s1.equals(s2) || s1.length() == 0 && s2 == null;
    }
}

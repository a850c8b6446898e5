package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

/**
 * Sets SMARTS query strings on atoms.
 */
public class SmartsAtomQuerifier {
    private SmartsAtomQuerifier() {
    }

    /**
     * Sets the SMARTS atom expression as the query string of the atom; an empty string
     * removes it.
     */
    public static void setQuerystr(MolAtom a, String s) {
        // A null string clears the query just like an empty one; any other string is stored
        // unchanged and is not parsed.
        a.setQuerystr(s == null || s.isEmpty() ? null : s);
    }
}

package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

/**
 * Counts the lone pairs of the atoms of a graph from their valence electrons.
 */
public class LonePairCounter {
    /** Lone pair count of each atom. */
    public int[] getLonePairCount(MoleculeGraph mol) {
        // One entry per atom, indexed as in the graph; each value is that atom's own lone pair
        // count.
        int[] c = new int[mol.getAtomCount()];
        for (int i = 0; i < c.length; i++) {
            c[i] = mol.getAtom(i).getLonePairCount();
        }
        return c;
    }
}

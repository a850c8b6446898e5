package beldetia.core.util.differ;

import beldetia.struc.MolBond;

/** Compares two bonds (not their end atoms, which the graph differ checks). */
public interface BondDiffer {

    /** A description of the first difference, null if the bonds are equal. */
    String diff(MolBond b1, MolBond b2);

    /**
     * True where diff finds no difference; end atoms are not compared.
     */
    boolean equals(MolBond b1, MolBond b2);
}

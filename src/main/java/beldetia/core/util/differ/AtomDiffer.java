package beldetia.core.util.differ;

import beldetia.struc.MolAtom;

/** Compares two atoms. */
public interface AtomDiffer {

    /** A description of the first difference, null if the atoms are equal. */
    String diff(MolAtom a1, MolAtom a2);

    /**
     * True where diff finds no difference.
     */
    boolean equals(MolAtom a1, MolAtom a2);
}

package beldetia.util;

import beldetia.struc.Molecule;

/** Decides whether a molecule is kept. */
public interface MolFilter {
    /**
     * True keeps the molecule, false drops it.
     */
    boolean accept(Molecule mol);
}

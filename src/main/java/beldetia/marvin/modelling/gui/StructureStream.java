package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

/**
 * A source of candidate structures (conformations) of one molecule.
 */
public interface StructureStream {

    boolean hasNext();

    /**
     * Returns null when nothing is left, and ConformationMatch stops then.
     */
    Molecule next();
}

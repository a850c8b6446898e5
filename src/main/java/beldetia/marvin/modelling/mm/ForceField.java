package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * A force field: energy (kcal/mol) and geometry optimization of a 3D molecule.
 */
public interface ForceField {

    /**
     * Energy in kcal/mol of the molecule's current coordinates.
     */
    double energy(Molecule mol);

    /** Minimizes the energy by moving the atoms; returns the final energy. */
    double optimize(Molecule mol);
}

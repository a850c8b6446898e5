package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Molecule geometry helpers.
 */
public class MolGeom {

    /** The fragments of the molecule as separate molecules (copies, coordinates kept). */
    public static Molecule[] breakMol(Molecule mol) {
        // The fragments come from a clone, so mol keeps its atoms.
        Molecule[] frags = mol.cloneMolecule().findFrags(Molecule.class, MoleculeGraph.FRAG_BASIC);
        for (Molecule f : frags) {
            // Each fragment gets the dimension of the source molecule.
            f.setDim(mol.getDim());
        }
        return frags;
    }
}

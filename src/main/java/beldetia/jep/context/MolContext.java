/*
 * Holds the molecule that molecule functions of a compiled expression read when it is evaluated.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * Evaluation context of a molecule.
 */
public class MolContext extends ChemContext {

    private Molecule molecule;

    public void setMolecule(Molecule m) {
        molecule = m;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}

package beldetia.calculations.nmr;

import beldetia.struc.Molecule;

/**
 * A molecule with the index of the atom a prediction is made for.
 */
public class MoleculeWithFocusAtom {

    private final Molecule molecule;
    private final int focusAtom;

    /**
     * focusAtom is an atom index of molecule. It is not checked here; predict() uses it as is.
     */
    public MoleculeWithFocusAtom(Molecule molecule, int focusAtom) {
        this.molecule = molecule;
        this.focusAtom = focusAtom;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public int getFocusAtom() {
        return focusAtom;
    }
}

/*
 * Marks each atom that carries an explicit mass number, through the per-atom check hook inherited
 * from AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This checker detects isotopic atoms.
 * 
 */
@CheckerInfo(name = "Isotope Checker", localMenuName = "Isotope", description = "Detects isotopic atoms", noErrorMessage = "No isotope found", oneErrorMessage = "isotope found", moreErrorMessage = "isotopes found")
public class IsotopeChecker extends AtomChecker {

    /**
     * Creates a new instance.
     */
    public IsotopeChecker() {
        super(StructureCheckerErrorType.ISOTOPE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Any nonzero mass number, for example 13 on a carbon atom, flags the atom; 0 passes.
        return component.getMassno() != 0;
    }
}

/*
 * Reports as STAR errors the atoms for which the per-atom test check returns true, which happens
 * when the atomic number equals 133.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(name = "Star Atom Checker",
        localMenuName = "Star Atom",
        description = "Detects star atoms",
        noErrorMessage = "No star atom found",
        oneErrorMessage = "star atom found",
        moreErrorMessage = "star atoms found")
public class StarAtomChecker extends AtomChecker {

    public StarAtomChecker() {
        super(StructureCheckerErrorType.STAR);
    }

    @Override
    protected boolean check(final Molecule molecule, final MolAtom component) {
        // 133 is the atomic number of the star atom
        return component.getAtno() == 133;
    }

}

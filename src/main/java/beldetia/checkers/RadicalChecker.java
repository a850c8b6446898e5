/*
 * Flags any atom whose radical count is above zero. check is the per-atom test used by
 * AtomChecker, and the molecule argument does not affect the outcome.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
        name = "Radical Checker",
        localMenuName = "Radical",
        description = "Detects radical atoms",
        noErrorMessage = "No radical atom found",
        oneErrorMessage = "radical atom found",
        moreErrorMessage = "radical atoms found")
public class RadicalChecker extends AtomChecker {

    public RadicalChecker() {
        super(StructureCheckerErrorType.RADICAL);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        return component.getRadicalCount() > 0;
    }
}

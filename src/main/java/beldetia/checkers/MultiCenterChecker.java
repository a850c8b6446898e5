/*
 * Flags each atom whose atomic number is 137. The inherited AtomChecker uses check as its per-atom
 * predicate, and the molecule plays no part in the decision.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(name = "Multicenter Checker",
             localMenuName = "Multicenter",
             description = "Multicenter Checker",
             noErrorMessage = "No multicenter found",
             oneErrorMessage = "multicenter found",
             moreErrorMessage = "multicenters found")
public class MultiCenterChecker extends AtomChecker {

    public MultiCenterChecker() {
        super(StructureCheckerErrorType.MULTI_CENTER);
    }


    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // 137 is the atomic number used for multicenter atoms
        return component.getAtno() == 137;
    }
}

/*
 * Flags each atom of a 2D drawing that lies closer than 0.77 to another atom of the same molecule.
 * check1 drops 0D and 3D molecules before it hands off to AtomChecker, and check compares the
 * given atom with every atom in the molecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@CheckerInfo(
    name = "Overlapping Atoms Checker",
    localMenuName = "Overlapping Atoms",
    description = "Detects atoms that are too close to each other",
    noErrorMessage = "No overlapping atom found",
    oneErrorMessage = "overlapping atom found",
    moreErrorMessage = "overlapping atoms found")
public class OverlappingAtomsChecker extends AtomChecker {

    public OverlappingAtomsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
    }


    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        // 0D and 3D molecules yield null without any distance being computed.
        return molecule.getDim() == 0 || molecule.getDim() == 3
                ? null
                : super.check1(molecule);
    }


    @Override
    protected boolean check(final Molecule molecule, final MolAtom component) {
        // Each atom tested is compared with all atoms, so the cost grows with the square of the
        // atom count. Both atoms of a close pair are flagged, each on its own call.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
             final MolAtom molAtom = molecule.getAtom(i);
            if (!component.equals(molAtom) && StructureCheckerHelper.distance(component, molAtom) < 0.77) {
                return true;
            }
        }
        return false;
    }
}

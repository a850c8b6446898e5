/*
 * Repairs invalid wedges by swapping the ends of each flagged bond whose first atom's parity has
 * its three low bits all zero, then reports whether the molecule's stereo cleaning succeeded.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

@Fixes(value = {StructureCheckerErrorType.INVALID_WEDGE})
public class WedgeCleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            if ((result.getMolecule().getParity(result.getMolecule()
                    .indexOf(bond.getAtom1())) & 7) == 0) {
                bond.swap();
            }
        }
        return result.getMolecule().stereoClean();
    }

}

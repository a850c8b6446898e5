/*
 * Replaces wiggly double bonds with crossed double bonds through CleanUtil and always reports
 * success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;

@Fixes(value = {StructureCheckerErrorType.WIGGLY})
public class WigglyDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        
        // A molecule whose dimension is 0 is cleaned in 2D first, before the crossed bonds are
        // set.
        if (molecule.getDim() == 0) {
            molecule.clean(2, null);
        }
        CleanUtil.setCTCrossedBond(molecule);
        return true;
    }

}
